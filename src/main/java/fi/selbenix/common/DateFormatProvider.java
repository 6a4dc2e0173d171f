/*
 * Singleton holding three shared SimpleDateFormat instances for ISO-8601 style timestamps. One
 * reads a numeric zone offset, one treats a literal trailing 'Z' as GMT, and one handles
 * milliseconds in UTC. Every method is synchronized on the singleton because SimpleDateFormat is
 * not thread-safe, so callers on different threads take turns with the shared formatters.
 */
package fi.selbenix.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.text.StringsKt;

public final class DateFormatProvider {
    public static final DateFormatProvider INSTANCE = new DateFormatProvider();
    private static final SimpleDateFormat gmtDateFormat;
    private static final SimpleDateFormat timeZoneDateFormat;
    private static final SimpleDateFormat timestampFormatRFC3339;

    static {
        // No time zone is set here because the offset parsed from the text fixes the instant.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        timeZoneDateFormat = simpleDateFormat;
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        gmtDateFormat = simpleDateFormat2;
        SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        timestampFormatRFC3339 = simpleDateFormat3;
        simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
        simpleDateFormat3.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateFormatProvider() {
    }

    public final synchronized String formatRFC3339(Date date) {
        // Output has the form yyyy-MM-ddTHH:mm:ss.SSSZ in UTC, with millisecond precision.
        return timestampFormatRFC3339.format(Long.valueOf(date.getTime()));
    }

    public final synchronized Date parseRFC3339(String str) throws ParseException {
        return timestampFormatRFC3339.parse(str);
    }

    public final synchronized Date parseWithTimeZone(String str) throws ParseException {
        // Null input yields null rather than a parse exception.
        if (str == null) {
            return null;
        }
        return timeZoneDateFormat.parse(str);
    }

    public final synchronized Date parseWithoutTimeZone(String str) throws ParseException {
        Date date = null;
        // Blank or whitespace-only input yields null instead of a ParseException.
        if (!StringsKt.isBlank(str)) {
            date = gmtDateFormat.parse(str);
        }
        return date;
    }
}
