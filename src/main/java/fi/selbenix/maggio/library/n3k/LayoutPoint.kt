package fi.selbenix.maggio.library.n3k

/**
 * A point in layout points (dp).
 */
interface LayoutPoint {
    val x: Double
    val y: Double

    fun moving(dx: Double, dy: Double): LayoutPoint = MutableLayoutPoint(x + dx, y + dy)

    fun toMutablePoint(): MutableLayoutPoint = MutableLayoutPoint(x, y)

    /**
     * A function for expressions that turns an x in article coordinates into one relative to this
     * point, e.g. with this point at x 100, translateX(130) gives 30.
     */
    fun makeTranslateX(): AnyFunc = translateFunc { it - x }

    fun makeTranslateY(): AnyFunc = translateFunc { it - y }

    companion object {
        val zero: LayoutPoint = object : LayoutPoint {
            override val x: Double = 0.0
            override val y: Double = 0.0

            override fun toString(): String = "(0.0, 0.0)"
        }
    }
}

private fun translateFunc(translate: (Double) -> Double): AnyFunc = object : AnyFunc {
    override fun run(parameters: List<Any?>): Any? {
        if (parameters.size != 1) {
            throw RunError.BadNumberOfArguments(1, parameters.size)
        }
        val value = parameters[0] ?: return null
        val coordinate = (value as? Number)?.toDouble()
            ?: throw RunError.ParameterConversionFailure(0, value, Double::class.toString())
        return translate(coordinate)
    }
}

data class MutableLayoutPoint(
    override var x: Double,
    override var y: Double,
) : LayoutPoint

data class LayoutSize(
    var width: Double,
    var height: Double,
)

/**
 * The size of a display item in layout points.
 */
data class Size(
    val width: Double,
    val height: Double,
) {
    enum class RoundMode {
        /** Each side to the next whole point, e.g. 100.2 to 101. */
        UP,
    }

    fun rounded(mode: RoundMode): Size = when (mode) {
        RoundMode.UP -> Size(kotlin.math.ceil(width), kotlin.math.ceil(height))
    }

    /**
     * The size with the insets added around it.
     */
    fun grownBy(insets: EdgeInsets): Size = Size(width + insets.width, height + insets.height)

    /**
     * This size scaled, keeping its aspect, to the largest that fits in [enclosing]; e.g. 200x100
     * in 1000x1000 gives 1000x500.
     */
    fun aspectFitInEnclosing(enclosing: Size): Size {
        if (width <= 0.0 || height <= 0.0) {
            return Size(0.0, 0.0)
        }
        val scale = minOf(enclosing.width / width, enclosing.height / height)
        return Size(width * scale, height * scale)
    }
}
