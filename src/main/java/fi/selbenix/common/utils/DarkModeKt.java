/*
 * Decides whether the context's current configuration is in night mode.
 */
package fi.selbenix.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class DarkModeKt {
    public static final boolean isDarkModeEnabled(Context context) {
        Resources resources = context.getResources();
        Configuration configuration;
        Integer nightMode = null;
        boolean enabled = false;

        // A missing Resources or Configuration leaves nightMode null, which yields false.
        if (resources != null && (configuration = resources.getConfiguration()) != null) {
            // Masking keeps only the night bits of uiMode, so other bits such as the UI type don't
            // affect the comparison.
            nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        }

        if (nightMode != null && nightMode.intValue() == Configuration.UI_MODE_NIGHT_YES) {
            enabled = true;
        }
        return enabled;
    }
}
