package fi.selbenix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import java.io.File;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Decodes the image halved as many times as it stays at least maxWidth x maxHeight. For
     * example, a 4000x3000 image with a 1080x1080 limit decodes at 2000x1500. Returns null when
     * the file cannot be decoded.
     */
    @Nullable
    public static Bitmap decodeSampledBitmapFromFile(File file, int maxWidth, int maxHeight) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
