/*
 * Reports a cached page bitmap's memory in bytes: a plain bitmap's byte count, or the tiled
 * bitmap's own size; any other PageBitmap kind throws.
 */
package fi.selbenix.editions.reader.editions.rendering;

import kotlin.NoWhenBranchMatchedException;

public final class EditionsReaderImageCacheKt {
    static final int imageMemory(PageBitmap bitmap) {
        if (bitmap instanceof PageBitmap.Image) {
            return ((PageBitmap.Image) bitmap).getBitmap().getByteCount();
        }
        if (bitmap instanceof PageBitmap.TiledImage) {
            return ((PageBitmap.TiledImage) bitmap).getTiledBitmap().sizeOf();
        }
        throw new NoWhenBranchMatchedException();
    }
}
