/*
 * Decodes AVIF images with a native decoder into RGB_565 bitmaps at the requested size. It returns
 * null for paths not ending in .avif and when decoding throws anything; the error is logged as a
 * warning.
 */
package fi.selbenix.editions.reader.util;

import android.graphics.Bitmap;

import fi.selbenix.common.Log;

import java.io.InputStream;

import kotlin.text.StringsKt;

public final class ExtendedFormatsBitmapUtils {
    public static final Bitmap avifDecodeSampledBitmapFromStream(
            String pathName,
            InputStream inputStream,
            int reqWidth,
            int reqHeight
    ) {
        if (isAvif(pathName)) {
            final Bitmap.Config enumBitmapConfig = Bitmap.Config.RGB_565;

            try {
                return decodeAVIF(inputStream, reqWidth, reqHeight, enumBitmapConfig.ordinal());
            } catch (Throwable throwable) {
                Log.warn(throwable);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * The comparison is case-sensitive, so a path ending in ".AVIF" is not treated as AVIF.
     */
    public static final boolean isAvif(String pathName) {
        return StringsKt.endsWith(pathName, ".avif", false);
    }

    public static final native Bitmap decodeAVIF(
            InputStream inputStream,
            int reqWidth,
            int reqHeight,
            int bitmapConfig
    );
}
