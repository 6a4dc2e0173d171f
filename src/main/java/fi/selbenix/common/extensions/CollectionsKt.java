/*
 * Generic helpers for merging a list of maps and for taking the leading elements of a list.
 */
package fi.selbenix.common.extensions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CollectionsKt {

    /**
     * Maps are merged in list order and later values win, so [{a=1}, {a=2, b=3}] gives {a=2, b=3}.
     * Null maps are skipped, and key order follows first insertion.
     */
    public static <K, V> Map<K, V> flatten(List<? extends Map<K, ? extends V>> list) {
        Map<K, V> flattenedMap = new LinkedHashMap<>();
        for (Map<K, ? extends V> map : list) {
            if (map != null) {
                flattenedMap.putAll(map);
            }
        }
        return flattenedMap;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> prefix(List<? extends T> list, int length) {
        if (length < list.size()) {
            return (List<T>) list.subList(0, length);
        } else {
            return (List<T>) list.subList(0, list.size());
        }
    }
}
