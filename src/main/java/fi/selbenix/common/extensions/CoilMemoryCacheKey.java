/*
 * Builds Coil memory-cache keys from a URL's string form with no extras, so URLs with the same
 * text share one cache entry.
 */
package fi.selbenix.common.extensions;

import coil3.memory.MemoryCache;

import java.net.URL;
import java.util.Collections;
import java.util.Objects;

public final class CoilMemoryCacheKey {

    public static final CoilMemoryCacheKey INSTANCE = new CoilMemoryCacheKey();

    private CoilMemoryCacheKey() {}

    public MemoryCache.Key from(URL url) {
        return new MemoryCache.Key(Objects.requireNonNull(url.toString()), Collections.emptyMap());
    }
}
