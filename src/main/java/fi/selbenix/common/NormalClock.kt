package fi.selbenix.common

import java.util.Date

/** The device's wall clock. */
class NormalClock {
    fun now(): Date = Date()
}
