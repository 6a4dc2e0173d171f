/*
 * Formats a count with a one-form or an other-form pattern, with both patterns read from JSON keys
 * "one" and "other".
 */
package fi.selbenix.maggio.library.util;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Locale;

public final class PluralFormatString {
    public static final int $stable = 0;
    @SerializedName("one")
    private final String oneFormat;

    @SerializedName("other")
    private final String otherFormat;

    public PluralFormatString(String otherFormat, String oneFormat) {
        this.otherFormat = otherFormat;
        this.oneFormat = oneFormat;
    }

    /**
     * Only a count of exactly 1 uses the one-form. For example, with "%d item" and "%d items", 1
     * gives "1 item" and 0 gives "0 items". When the one-form is missing, 1 gives "1 items".
     * Locale.ROOT keeps digits the same in every locale.
     */
    public final String formattedForCount(int count) {
        if (count == 1) {
            String format = this.oneFormat;
            if (format != null) {
                return String.format(Locale.ROOT, format, Arrays.copyOf(new Object[]{Integer.valueOf(count)}, 1));
            }
        }
        return String.format(Locale.ROOT, this.otherFormat, Arrays.copyOf(new Object[]{Integer.valueOf(count)}, 1));
    }
}
