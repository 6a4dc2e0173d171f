/*
 * Holds a rectangle's position and size as double values.
 */
package fi.selbenix.ads

data class DoubleRect(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
) {
    companion object {
        /**
         * Spans 0 to 1 on both axes.
         */
        fun full() = DoubleRect(x = 0.0, y = 0.0, width = 1.0, height = 1.0)
    }
}
