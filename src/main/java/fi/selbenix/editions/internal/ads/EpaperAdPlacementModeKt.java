/*
 * Maps a configuration string to an ad placement mode without case sensitivity. It falls back to
 * PREPLACED for null or for unknown names, which are logged.
 */
package fi.selbenix.editions.internal.ads;

import fi.selbenix.common.Log;

import java.util.Locale;

public final class EpaperAdPlacementModeKt {
    public static final EpaperAdPlacementMode getEpaperAdPlacementMode(String str) {
        if (str == null) {
            return EpaperAdPlacementMode.PREPLACED;
        }
        EpaperAdPlacementMode epaperAdPlacementMode = EpaperAdPlacementMode.PREPLACED;
        try {
            // Locale.ROOT keeps the upper-casing independent of the device language, so
            // "preplaced" matches PREPLACED; an unknown name makes valueOf throw, and the catch
            // returns the fallback.
            String upperCase = str.toUpperCase(Locale.ROOT);
            return EpaperAdPlacementMode.valueOf(upperCase);
        } catch (Exception e) {
            Log.info("Unsupported ad placement mode ".concat(str));
            return epaperAdPlacementMode;
        }
    }
}
