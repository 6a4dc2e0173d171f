package fi.selbenix.common.utils

/** Five values, as [Tuple4] holds four. */
data class Tuple5<out A, out B, out C, out D, out E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)
