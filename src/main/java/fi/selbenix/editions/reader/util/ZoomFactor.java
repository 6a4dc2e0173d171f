/*
 * Returns the system font scale as a zoom factor, never below 1.0: a scale of 0.85 gives 1.0, and
 * 1.3 gives 1.3.
 */
package fi.selbenix.editions.reader.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class ZoomFactor {
    public static final float zoomFactor(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        float fontScale = configuration.fontScale;
        return Math.max(fontScale, 1.0F);
    }
}
