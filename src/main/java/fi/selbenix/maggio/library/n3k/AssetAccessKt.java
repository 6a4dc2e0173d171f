/*
 * Puts an LruCache in front of a string-keyed function, so a repeated key reuses its earlier
 * result instead of recomputing it.
 */
package fi.selbenix.maggio.library.n3k;

import android.util.LruCache;

import kotlin.jvm.functions.Function1;

public final class AssetAccessKt {
    private static final <V> V lookupOrCompute(LruCache<String, V> lruCache, Function1<? super String, ? extends V> function1, String str) {
        V v = lruCache.get(str);
        if (v != null) {
            return v;
        }
        // Null results are never cached, so a key that maps to null is computed again on every
        // lookup.
        V invoke = function1.invoke(str);
        if (invoke != null) {
            lruCache.put(str, invoke);
        }
        return invoke;
    }

    static final <V> Function1<String, V> memoized(LruCache<String, V> lruCache, Function1<? super String, ? extends V> function1) {
        // The returned function shares the caller's cache, so eviction follows that cache's size
        // limit.
        return str -> lookupOrCompute(lruCache, function1, str);
    }
}
