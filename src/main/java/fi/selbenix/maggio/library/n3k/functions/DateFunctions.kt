package fi.selbenix.maggio.library.n3k.functions

import java.util.Calendar
import java.util.Date

/**
 * Whether both dates fall on the same calendar day in the device's time zone.
 */
internal fun areSameDay(first: Date, second: Date): Boolean {
    val a = calendar(first)
    val b = calendar(second)
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

/**
 * Whether the date is in the current calendar year.
 */
internal fun isSameYear(date: Date): Boolean =
    calendar(date).get(Calendar.YEAR) == calendar(Date()).get(Calendar.YEAR)

internal fun isToday(date: Date): Boolean = areSameDay(date, Date())

private fun calendar(date: Date): Calendar = Calendar.getInstance().apply { time = date }
