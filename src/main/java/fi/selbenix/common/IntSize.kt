package fi.selbenix.common

/** A size in whole pixels. */
data class IntSize(@JvmField val width: Int, @JvmField val height: Int)
