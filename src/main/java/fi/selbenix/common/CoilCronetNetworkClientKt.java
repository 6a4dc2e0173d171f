/*
 * Helpers for an on-disk cache. They create a named subdirectory under the app's cache directory
 * and size the cache at one fiftieth of that volume's total space, clamped between 5 MiB and 50
 * MiB.
 */
package fi.selbenix.common;

import android.content.Context;
import android.os.StatFs;

import fi.selbenix.common.urldownload.FileExtensionsKt;

import java.io.File;

public final class CoilCronetNetworkClientKt {
    private static final int MAX_DISK_CACHE_SIZE = 52428800;
    private static final int MIN_DISK_CACHE_SIZE = 5242880;

    static final File cacheDir(Context context, String str) {
        File file = new File(context.getApplicationContext().getCacheDir(), str);
        FileExtensionsKt.ensureDirExists(file);
        return file;
    }

    static final long calculateDiskCacheSize(File file) {
        StatFs statFs;
        long min;
        try {
            statFs = new StatFs(file.getAbsolutePath());
            // Total bytes on the volume divided by 50. For example, a 64 GB volume gives about
            // 1.28 GB, which the clamp below cuts to 50 MiB.
            min = (statFs.getBlockCountLong() * statFs.getBlockSizeLong()) / 50;
        } catch (IllegalArgumentException unused) {
            // StatFs rejects an unusable path with IllegalArgumentException; the size then falls
            // back to the 5 MiB minimum.
            min = 5242880;
        }
        return Math.max(Math.min(min, 52428800), 5242880);
    }

    static final File legacyCacheDir(Context context) {
        return new File(context.getApplicationContext().getCacheDir(), "picasso-cache-2");
    }
}
