/*
 * Process-wide string-keyed store: save puts non-null objects, hasValue checks for a key, and
 * consume removes and returns the object, so each saved value is handed out once.
 */
package fi.selbenix.common.utils;

import fi.selbenix.common.UnsafeCastKt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TemporaryObjectHolder {
    public static final TemporaryObjectHolder INSTANCE = new TemporaryObjectHolder();
    /**
     * Static LinkedHashMap with no synchronization; saving to an existing key replaces the earlier
     * object.
     */
    private static final Map<String, Object> objects = new LinkedHashMap();

    private TemporaryObjectHolder() {
    }

    public final <T> T consume(String key) {
        key.getClass();
        Object obj = objects.remove(key);

        if (obj != null) {
            return UnsafeCastKt.safeUncheckedCast(obj);
        }
        return null;
    }

    public final boolean hasValue(String key) {
        key.getClass();
        return objects.get(key) != null;
    }

    public final void save(String key, Object obj) {
        key.getClass();
        if (obj != null) {
            objects.put(key, obj);
        }
    }
}
