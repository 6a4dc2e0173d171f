/*
 * Formats article dates for display with three patterns from string resources in the
 * StringProvider's locale. There is a time pattern for today (24- or 12-hour), one for dates in
 * the current year and one for full dates. The private dateFormat picks a pattern by testing for a
 * zero time of day, for today and for the current year, against the clock at each call.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.StringProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {
    public static final int $stable = 8;
    private final DateFormat dateOnlyFormat;
    private final StringProvider stringProvider;
    private final DateFormat thisYearDateFormat;
    private final DateFormat todayDateFormat;

    public DateFormatter(boolean use24HourClock, StringProvider stringProvider) {
        this.stringProvider = stringProvider;
        String string = use24HourClock ? stringProvider.getString(R.string.ui_date_format_today_24h) : stringProvider.getString(R.string.ui_date_format_today_12h);
        this.todayDateFormat = new SimpleDateFormat(string, stringProvider.getLocale());
        this.thisYearDateFormat = new SimpleDateFormat(stringProvider.getString(R.string.ui_date_format_this_year), stringProvider.getLocale());
        this.dateOnlyFormat = new SimpleDateFormat(stringProvider.getString(R.string.ui_date_format_date_only), stringProvider.getLocale());
    }

    /**
     * A time of exactly midnight never uses the today pattern, even when it is today. Midnight of
     * today gives thisYearDateFormat, 14:30 today gives todayDateFormat, and 14:30 in an earlier
     * year gives dateOnlyFormat.
     */
    private final DateFormat dateFormat(Date date) {
        if (isDateOnly(date)) {
            if (isThisYear(date)) {
                return this.thisYearDateFormat;
            }
            return this.dateOnlyFormat;
        } else if (isToday(date)) {
            return this.todayDateFormat;
        } else {
            if (isThisYear(date)) {
                return this.thisYearDateFormat;
            }
            return this.dateOnlyFormat;
        }
    }

    public final String getFormattedDate(Date date) {
        if (date == null) {
            // A null date gives null instead of a formatted string.
            return null;
        }
        return dateFormat(date).format(date);
    }

    private final boolean isDateOnly(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The fields are read in the default time zone. Milliseconds are ignored.
        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0;
    }

    private final boolean isThisYear(Date date) {
        // The current time is read on each call, so a formatter kept across a year change follows
        // the new year.
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        return now.get(Calendar.YEAR) == time.get(Calendar.YEAR);
    }

    private final boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        // All three must match, so the same day in an earlier year is not today.
        return now.get(Calendar.DAY_OF_MONTH) == time.get(Calendar.DAY_OF_MONTH) && now.get(Calendar.MONTH) == time.get(Calendar.MONTH) && now.get(Calendar.YEAR) == time.get(Calendar.YEAR);
    }
}
