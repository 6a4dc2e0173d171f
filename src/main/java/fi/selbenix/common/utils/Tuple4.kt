package fi.selbenix.common.utils

/** Four values, as Pair and Triple hold two and three. */
data class Tuple4<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D)
