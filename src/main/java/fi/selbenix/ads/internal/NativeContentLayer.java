/*
 * Shared contract for content layer views: integer codes for scale type and required orientation,
 * plus a dispose() call.
 */
package fi.selbenix.ads.internal;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

interface NativeContentLayer {
    public static final int ASPECT_FIT = 0;
    public static final int ASPECT_FILL = 1;

    /**
     * IntDef with SOURCE retention lets lint flag ints outside these codes, but adds no runtime
     * check.
     */
    @IntDef({ASPECT_FIT, ASPECT_FILL})
    @Retention(RetentionPolicy.SOURCE)
    @interface ScaleType {}

    public static final int BOTH = 0;
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    @IntDef({BOTH, PORTRAIT, LANDSCAPE})
    @Retention(RetentionPolicy.SOURCE)
    @interface Orientation {}

    void dispose();
}
