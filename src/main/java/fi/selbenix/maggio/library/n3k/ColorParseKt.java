/*
 * Parses hex colour strings into Color values with each channel scaled to 0.0–1.0. parseColor
 * strips one leading "#" and dispatches on the digit count to the 3-, 4-, 6- or 8-digit parser.
 * Short forms repeat each digit, and forms without alpha get alpha 1.0. Each parser logs a warning
 * and returns null on bad input instead of throwing.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.Color;

import kotlin.ranges.IntRange;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class ColorParseKt {
    /**
     * Each single digit n becomes n*16+n, the same as writing the digit twice. For example, "f80"
     * gives red 255/255=1.0, green 136/255≈0.533, blue 0.0 and alpha 1.0.
     */
    public static final Color parse3Color(String hex) {
        hex.getClass();
        try {
            if (hex.length() == 3) {
                String red = StringsKt.substring(hex, new IntRange(0, 0));
                // Only confirms that 16 is a valid radix, which it always is.
                CharsKt.checkRadix(16);
                int parseInt = Integer.parseInt(red, 16);
                String green = StringsKt.substring(hex, new IntRange(1, 1));
                CharsKt.checkRadix(16);
                int parseInt2 = Integer.parseInt(green, 16);
                String blue = StringsKt.substring(hex, new IntRange(2, 2));
                CharsKt.checkRadix(16);
                int parseInt3 = Integer.parseInt(blue, 16);
                double d = ((double) parseInt) * ((double) 16);
                double d2 = ((double) parseInt2) * ((double) 16);
                double d3 = ((double) 16) * ((double) parseInt3);
                return new Color((d + ((double) parseInt)) / 255.0d, (d2 + ((double) parseInt2)) / 255.0d, (d3 + ((double) parseInt3)) / 255.0d, 1.0d);
            }
            // A wrong length lands in the catch block below, so a direct caller gets null and a
            // logged warning, not an exception.
            throw new IllegalArgumentException("Failed requirement.");
        } catch (Exception e) {
            Log.warn("Failed to parse color input", e);
            return null;
        }
    }

    /**
     * Digits are in RGBA order with alpha last. For example, "f008" gives red 1.0, green 0.0, blue
     * 0.0 and alpha 136/255≈0.533.
     */
    public static final Color parse4Color(String hex) {
        hex.getClass();
        try {
            if (hex.length() == 4) {
                String red = StringsKt.substring(hex, new IntRange(0, 0));
                CharsKt.checkRadix(16);
                int parseInt = Integer.parseInt(red, 16);
                String green = StringsKt.substring(hex, new IntRange(1, 1));
                CharsKt.checkRadix(16);
                int parseInt2 = Integer.parseInt(green, 16);
                String blue = StringsKt.substring(hex, new IntRange(2, 2));
                CharsKt.checkRadix(16);
                int parseInt3 = Integer.parseInt(blue, 16);
                String alpha = StringsKt.substring(hex, new IntRange(3, 3));
                CharsKt.checkRadix(16);
                int parseInt4 = Integer.parseInt(alpha, 16);
                double d = ((double) parseInt) * ((double) 16);
                double d2 = ((double) parseInt2) * ((double) 16);
                double d3 = ((double) parseInt3) * ((double) 16);
                double d4 = ((double) parseInt4) * ((double) 16);
                return new Color((d + ((double) parseInt)) / 255.0d, (d2 + ((double) parseInt2)) / 255.0d, (d3 + ((double) parseInt3)) / 255.0d, (d4 + ((double) parseInt4)) / 255.0d);
            }
            throw new IllegalArgumentException("Failed requirement.");
        } catch (Exception e) {
            Log.warn("Failed to parse color input", e);
            return null;
        }
    }

    /**
     * Each channel takes a pair of digits with no expansion. For example, "3366cc" gives
     * 51/255=0.2, 102/255=0.4, 204/255=0.8 and alpha 1.0.
     */
    public static final Color parse6Color(String hex) {
        hex.getClass();
        try {
            if (hex.length() == 6) {
                String red = StringsKt.substring(hex, new IntRange(0, 1));
                CharsKt.checkRadix(16);
                int parseInt = Integer.parseInt(red, 16);
                String green = StringsKt.substring(hex, new IntRange(2, 3));
                CharsKt.checkRadix(16);
                int parseInt2 = Integer.parseInt(green, 16);
                String blue = StringsKt.substring(hex, new IntRange(4, 5));
                CharsKt.checkRadix(16);
                int parseInt3 = Integer.parseInt(blue, 16);
                return new Color(((double) parseInt) / 255.0d, ((double) parseInt2) / 255.0d, ((double) parseInt3) / 255.0d, 1.0d);
            }
            throw new IllegalArgumentException("Failed requirement.");
        } catch (Exception e) {
            Log.warn("Failed to parse color input", e);
            return null;
        }
    }

    /**
     * Digits are in RRGGBBAA order; for example, "00000080" gives black with alpha 128/255≈0.502.
     */
    public static final Color parse8Color(String hex) {
        hex.getClass();
        try {
            if (hex.length() == 8) {
                String red = StringsKt.substring(hex, new IntRange(0, 1));
                CharsKt.checkRadix(16);
                int parseInt = Integer.parseInt(red, 16);
                String green = StringsKt.substring(hex, new IntRange(2, 3));
                CharsKt.checkRadix(16);
                int parseInt2 = Integer.parseInt(green, 16);
                String blue = StringsKt.substring(hex, new IntRange(4, 5));
                CharsKt.checkRadix(16);
                int parseInt3 = Integer.parseInt(blue, 16);
                String alpha = StringsKt.substring(hex, new IntRange(6, 7));
                CharsKt.checkRadix(16);
                int parseInt4 = Integer.parseInt(alpha, 16);
                return new Color(((double) parseInt) / 255.0d, ((double) parseInt2) / 255.0d, ((double) parseInt3) / 255.0d, ((double) parseInt4) / 255.0d);
            }
            throw new IllegalArgumentException("Failed requirement.");
        } catch (Exception e) {
            Log.warn("Failed to parse color input", e);
            return null;
        }
    }

    public static final Color parseColor(String hex) {
        hex.getClass();
        String digits = hex;
        // Only one "#" is removed. For example, "##fff" leaves "#fff" (length 4), which
        // parse4Color rejects with null.
        if (StringsKt.startsWith(digits, "#", false)) {
            digits = StringsKt.drop(digits, 1);
        }
        int length = digits.length();
        if (length != 3) {
            if (length != 4) {
                if (length != 6) {
                    if (length != 8) {
                        // Any other length, including empty, returns null without logging.
                        return null;
                    }
                    return parse8Color(digits);
                }
                return parse6Color(digits);
            }
            return parse4Color(digits);
        }
        return parse3Color(digits);
    }
}
