/*
 * Looks up a map value by key while ignoring case.
 */
package fi.selbenix.common.utils;

import java.util.Map;

import kotlin.text.StringsKt;

public final class MapExtensionsKt {
    public static final <T> T getCaseInsensitive(Map<String, ? extends T> map, String key) {
        key.getClass();
        String matchingKey = null;
        // Linear scan; if several keys differ only in case, the first in the map's iteration order
        // wins.
        for (String candidate : map.keySet()) {
            if (StringsKt.equals(candidate, key, true)) {
                matchingKey = candidate;
                break;
            }
        }

        // A matched key that is mapped to null also yields null.
        return matchingKey != null ? map.get(matchingKey) : null;
    }
}
