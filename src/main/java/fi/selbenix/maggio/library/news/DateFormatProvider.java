/*
 * Caches SimpleDateFormat objects by pattern. Each pattern is created with Locale.US on first
 * request, and that same instance is returned to every later caller asking for the pattern.
 */
package fi.selbenix.maggio.library.news;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class DateFormatProvider {
    public static final int $stable = 8;
    public static final DateFormatProvider INSTANCE = new DateFormatProvider();
    private static final Map<String, SimpleDateFormat> formatters = new LinkedHashMap<>();

    private DateFormatProvider() {
    }

    public final SimpleDateFormat dateFormat(String string) {
        SimpleDateFormat formatter = formatters.get(string);
        if (formatter != null) {
            return formatter;
        }
        // Locale.US is fixed here, whatever the device locale is.
        SimpleDateFormat formatter2 = new SimpleDateFormat(string, Locale.US);
        formatters.put(string, formatter2);
        return formatter2;
    }
}
