package fi.selbenix.maggionative;

import android.graphics.Bitmap;

import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Binds the native thumbnail decoder to the stand-in of the native library (MaggioNative). */
@Implements(ExtendedFormatsBitmapUtils.class)
public class ShadowExtendedFormatsBitmapUtils {
    @Implementation
    protected static Bitmap decodeAVIF(InputStream inputStream, int reqWidth, int reqHeight, int bitmapConfig) {
        return MaggioNative.decodeImage(inputStream, reqWidth, reqHeight, bitmapConfig);
    }
}
