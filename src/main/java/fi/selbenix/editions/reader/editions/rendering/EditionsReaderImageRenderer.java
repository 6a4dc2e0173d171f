/*
 * Turns a page's stored files into bitmaps. Full and tiled pages are rendered from three streams
 * plus the issue contents directory, and thumbnails are decoded from one thumbnail stream. Streams
 * handed to a renderer are closed in a finally block whether the call returns or throws. A missing
 * stream yields null instead of a bitmap.
 */
package fi.selbenix.editions.reader.editions.rendering;

import android.graphics.Bitmap;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.reader.editions.EditionPageFilePaths;
import fi.selbenix.editions.reader.rendering.MDFPageRenderer;
import fi.selbenix.editions.reader.rendering.TiledBitmap;
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils;

import java.io.IOException;
import java.io.InputStream;

public final class EditionsReaderImageRenderer {
    public static final int $stable = 0;

    /**
     * Passed both to the tiled renderer and to the TiledBitmap that wraps its output, so the two
     * agree on the tile grid.
     */
    private final int tileSize = 8;

    public final int getTileSize() {
        return this.tileSize;
    }

    /**
     * Skips null streams and swallows close failures, so one stream that fails to close does not
     * stop the rest from being closed.
     */
    private static void closeAll(InputStream... streams) {
        for (InputStream s : streams) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    public final Bitmap renderImage(EditionPageFilePaths paths, IntSize size, float displayDpiScale) {
        InputStream mdfStream = paths.mdfStream();
        InputStream stream2 = paths.bitmapStoreStream();
        InputStream stream3 = paths.textStoreStream();
        if (mdfStream == null || stream2 == null || stream3 == null) {
            return null;
        }

        String path= paths.getFileSource().getIssueContentsDir().getAbsolutePath();
        // A scale of 2.0 or above selects high-DPI rendering: 1.5 gives false and 3.0 gives true.
        boolean highDpi = displayDpiScale >= 2.0f;
        try {
            return MDFPageRenderer.renderPage(mdfStream, stream2, stream3,
                    path,size.width, size.height, highDpi);
        } finally {
            closeAll(mdfStream, stream2, stream3);
        }
    }

    public final Bitmap renderThumbnail(EditionPageFilePaths paths) {
        InputStream mdfStream = paths.thumbnailStream();
        if (mdfStream == null) {
            return null;
        }
        String path= paths.getThumbnailPath();
        try {
            // Decodes the thumbnail with 512 by 512 passed as the requested size, whatever the
            // display density.
            return ExtendedFormatsBitmapUtils.avifDecodeSampledBitmapFromStream(
                    path,
                    mdfStream,512, 512);
        } finally {
            closeAll(mdfStream);
        }
    }

    public final TiledBitmap renderTiledImage(EditionPageFilePaths paths, IntSize size, float displayDpiScale) {
        InputStream mdfStream = paths.mdfStream();
        InputStream stream2 = paths.bitmapStoreStream();
        InputStream stream3 = paths.textStoreStream();
        if (mdfStream == null || stream2 == null || stream3 == null) {
            return null;
        }

        String path= paths.getFileSource().getIssueContentsDir().getAbsolutePath();
        boolean highDpi = displayDpiScale >= 2.0f;

        Bitmap[] renderTiledPage;
        try {
            renderTiledPage =MDFPageRenderer.renderTiledPage(
                    mdfStream, stream2, stream3,

                  path,size.width, size.height, highDpi,
                    tileSize
            );
        } finally {
            closeAll(mdfStream, stream2, stream3);
        }
        // Checked after the finally block, so the streams are already closed when the renderer
        // returns no tiles.
        if (renderTiledPage == null) {
            return null;
        }
        return new TiledBitmap(renderTiledPage, size.width, size.height, tileSize);
    }
}
