// Stand-in for the reader's native library "maggio_native", which no registry serves. The real one
// renders MDF page descriptions (with their bitmap and text stores) and decodes AVIF thumbnails;
// this one draws pages whose files are plain images: the page's MDF file is taken to be an image
// that BitmapFactory decodes (PNG, JPEG, WebP), scaled to the size asked for, and a thumbnail is
// decoded the same way whatever its name. Real MDF or AVIF data is not drawn (the calls then
// report failure, as the native library does for data it cannot read). The common bitmap and
// palette managers hold nothing here. The JNI methods of MDFPageRenderer, IssueRenderingLifecycle
// and ExtendedFormatsBitmapUtils are bound to these methods by the test host (Robolectric shadows
// in src/test/java/fi/selbenix/maggionative/).
package fi.selbenix.maggionative;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public final class MaggioNative {
    private MaggioNative() {
    }

    /** Draws the page image of mdfData over the whole of bitmap (width x height). */
    public static boolean renderPage(Bitmap bitmap, InputStream mdfData, int width, int height) {
        Bitmap page = decode(mdfData, 1);
        if (page == null) {
            return false;
        }
        draw(new Canvas(bitmap), page, 0, 0, width, height);
        return true;
    }

    /**
     * Draws the page image of mdfData, scaled to width x height, into tileCount x tileCount tiles
     * given row by row; the tiles of the last column and row take the remainder.
     */
    public static boolean renderTiledPage(Bitmap[] bitmaps, InputStream mdfData, int width, int height, int tileCount) {
        Bitmap page = decode(mdfData, 1);
        if (page == null) {
            return false;
        }
        int tileWidth = width / tileCount;
        int tileHeight = height / tileCount;
        for (int i = 0; i < bitmaps.length; i++) {
            int left = (i % tileCount) * tileWidth;
            int top = (i / tileCount) * tileHeight;
            draw(new Canvas(bitmaps[i]), page, -left, -top, width, height);
        }
        return true;
    }

    /** Decodes an image, sampled down toward reqWidth x reqHeight, in the given Bitmap.Config. */
    public static Bitmap decodeImage(InputStream stream, int reqWidth, int reqHeight, int bitmapConfig) {
        byte[] data = readAll(stream);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.values()[bitmapConfig];
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static Bitmap decode(InputStream stream, int sampleSize) {
        byte[] data = readAll(stream);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static void draw(Canvas canvas, Bitmap page, int left, int top, int width, int height) {
        canvas.drawBitmap(page, null, new Rect(left, top, left + width, top + height), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    private static byte[] readAll(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try (InputStream input = stream) {
            return input.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
