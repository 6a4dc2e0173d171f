package fi.selbenix.maggio.library.util

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * The dates from the first moment of [month] (1-12) of [year] up to, but not including, the first
 * moment of the next month, in the default time zone.
 */
fun dateRangeForMonth(year: Int, month: Int): Pair<Date, Date> {
    val start = GregorianCalendar(year, month - 1, 1)
    val end = (start.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
    return start.time to end.time
}

/**
 * The dates from the first moment of [year] up to, but not including, the first moment of the next
 * year, in the default time zone.
 */
fun dateRangeForYear(year: Int): Pair<Date, Date> {
    val start = GregorianCalendar(year, Calendar.JANUARY, 1)
    val end = (start.clone() as Calendar).apply { add(Calendar.YEAR, 1) }
    return start.time to end.time
}
