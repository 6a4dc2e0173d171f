/*
 * Returns a square size whose sides both equal the display's longer dimension, so one size fits
 * either orientation.
 */
package fi.selbenix.maggio.library.news.cache;

import android.content.Context;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;

public final class SingleArticleAssetsSaverKt {
    public static final IntSize maxScreenSizeForNewsCache(Context context) {
        IntSize resolution = Helpers.getDisplayResolution(context);
        // A 1080x2400 display yields 2400x2400.
        return new IntSize(Math.max(resolution.width, resolution.height), Math.max(resolution.width, resolution.height));
    }
}
