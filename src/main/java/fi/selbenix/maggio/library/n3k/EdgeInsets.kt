/*
 * Holds inset amounts for the four sides of a box. Height and width sum the opposite sides,
 * rounded applies one numeric transform to each side, and the companion builds uniform, axis-based
 * and shared zero insets.
 */
package fi.selbenix.maggio.library.n3k

data class EdgeInsets(
    val top: Double,
    val left: Double,
    val bottom: Double,
    val right: Double
) {
    val height: Double
        get() = top + bottom
    val width: Double
        get() = left + right

    fun rounded(transform: (Double) -> Number): EdgeInsets {
        return EdgeInsets(
            transform(top).toDouble(),
            transform(left).toDouble(),
            transform(bottom).toDouble(),
            transform(right).toDouble()
        )
    }

    companion object {
        fun uniform(value: Double): EdgeInsets {
            return directional(value, value)
        }

        fun directional(horizontal: Double, vertical: Double): EdgeInsets {
            // The constructor order is top, left, bottom, right, so vertical fills top and bottom
            // and horizontal fills left and right.
            return EdgeInsets(vertical, horizontal, vertical, horizontal)
        }

        val zero: EdgeInsets by lazy {
            EdgeInsets(0.0, 0.0, 0.0, 0.0)
        }
    }
}
