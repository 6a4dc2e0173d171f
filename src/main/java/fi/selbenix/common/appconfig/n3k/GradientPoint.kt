package fi.selbenix.common.appconfig.n3k

/**
 * A gradient's start or end point, relative to the filled rectangle: (0, 0) is its top left
 * corner and (1, 1) its bottom right one.
 */
data class GradientPoint(
    val x: Double,
    val y: Double,
)
