package fi.selbenix.common.utils

/** [count] megabytes, in bytes. */
fun megabytes(count: Int): Long = count * 1024L * 1024L
