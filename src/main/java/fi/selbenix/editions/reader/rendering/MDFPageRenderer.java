/*
 * Renders a page through native code into RGB_565 bitmaps, either as one bitmap or as a tileCount
 * by tileCount grid of tiles. The Java side allocates every bitmap at its final size and passes
 * the config ordinal, and the native call fills the bitmaps in place. A false return from native
 * turns into a null result. The static block loads the native library when the class is first
 * initialised.
 */
package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;

import java.io.InputStream;

public class MDFPageRenderer {
    static {
        System.loadLibrary("maggio_native");
    }

    public static Bitmap renderPage(InputStream mdfData, InputStream bitmapStoreData, InputStream bitmapCollectionData, String storeIdentifier, int width, int height, boolean islandsforall) {
        final Bitmap.Config enumBitmapConfig = Bitmap.Config.RGB_565;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, enumBitmapConfig);
        // The config ordinal tells native code the pixel format of the bitmap it writes into.
        return renderPage(bitmap, mdfData, bitmapStoreData, bitmapCollectionData, storeIdentifier, width, height, enumBitmapConfig.ordinal(), islandsforall) ? bitmap : null;
    }

    public static Bitmap[] renderTiledPage(InputStream mdfData, InputStream bitmapStoreData, InputStream bitmapCollectionData, String storeIdentifier, int width, int height, boolean islandsforall, int tileCount) {
        final Bitmap.Config enumBitmapConfig = Bitmap.Config.RGB_565;
        // Tiles are stored row-major: index i lies in row i / tileCount and column i % tileCount.
        final Bitmap[] bitmapTiles = new Bitmap[tileCount * tileCount];
        final int tileWidth = width / tileCount;
        final int tileHeight = height / tileCount;
        // The remainder of each division goes to the last column and last row, so widths sum to
        // the full width: width 1000 and tileCount 3 give columns of 333, 333 and 334.
        final int lastRowWidth = tileWidth + (width % tileCount);
        final int lastColumnHeight = tileHeight + (height % tileCount);

        // Tiles in the last column and row take up the remainder of the division
        for (int i = 0; i < bitmapTiles.length; ++i) {
            final int row = i / tileCount;
            final int column = i % tileCount;
            // Despite its name, lastRowWidth applies to the last column and lastColumnHeight to
            // the last row.
            final int currentWidth = (column == tileCount - 1) ? lastRowWidth : tileWidth;
            final int currentHeight = (row == tileCount - 1) ? lastColumnHeight : tileHeight;
            bitmapTiles[i] = Bitmap.createBitmap(currentWidth, currentHeight, enumBitmapConfig);
        }

        return renderTiledPage(bitmapTiles, mdfData, bitmapStoreData, bitmapCollectionData, storeIdentifier, width, height, enumBitmapConfig.ordinal(), tileCount, islandsforall) ? bitmapTiles : null;
    }

    public static native boolean renderPage(Bitmap bitmap, InputStream mdfData, InputStream bitmapStoreData, InputStream bitmapCollectionData, String storeIdentifier, int width, int height, int enumBitmapConfig, boolean islandsforall);

    public static native boolean renderTiledPage(Bitmap[] bitmaps, InputStream mdfData, InputStream bitmapStoreData, InputStream bitmapCollectionData, String storeIdentifier, int width, int height, int enumBitmapConfig, int tileCount, boolean islandsforall);
}
