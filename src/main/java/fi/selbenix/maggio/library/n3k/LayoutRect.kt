/*
 * Axis-aligned rectangle in layout units, used as a point via its origin and converted to Android
 * pixel rects. Derived edges, insetting, moving and union build new rectangles, while x, y, width
 * and height stay mutable in place.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import fi.selbenix.common.RAssert
import kotlin.math.max
import kotlin.math.min

data class LayoutRect(
    override var x: Double,
    override var y: Double,

    var width: Double,
    var height: Double
) : LayoutPoint {
    /**
     * NaN is checked only at construction; later writes to the var fields are not checked.
     */
    init {
        RAssert.INSTANCE.assert_(!x.isNaN())
        RAssert.INSTANCE.assert_(!y.isNaN())
        RAssert.INSTANCE.assert_(!width.isNaN())
        RAssert.INSTANCE.assert_(!height.isNaN())
    }

    /**
     * Each corner is converted and truncated separately, so the pixel width can differ from width
     * converted on its own.
     */
    fun toAndroidRectInPixels() = Rect(
        x.dpToPixels().toInt(),
        y.dpToPixels().toInt(),
        (x + width).dpToPixels().toInt(),
        (y + height).dpToPixels().toInt()
    )

    /**
     * Fills a caller-owned Rect instead of allocating, with the same truncation as above.
     */
    fun toAndroidRectInPixels(rect: Rect) {
        rect.set(
            x.dpToPixels().toInt(),
            y.dpToPixels().toInt(),
            (x + width).dpToPixels().toInt(),
            (y + height).dpToPixels().toInt()
        )
    }

    /**
     * Edges are inclusive, so a point exactly at maxX or maxY counts as inside.
     */
    fun contains(point: LayoutPoint): Boolean =
        point.x >= x && point.y >= y && point.x <= x + width && point.y <= y + height

    /**
     * Returns this rectangle itself, so changes to it show through the origin.
     */
    val origin: LayoutPoint
        get() = this
    val size: LayoutSize
        get() = LayoutSize(width, height)
    val maxX: Double
        get() = x + width
    val maxY: Double
        get() = y + height
    val midX: Double
        get() = x + width / 2.0
    val midY: Double
        get() = y + height / 2.0

    /**
     * Nothing is clamped: width 10 with left 4 and right 8 gives width -2.
     */
    fun inset(insets: EdgeInsets): LayoutRect =
        copy(
            x = x + insets.left,
            y = y + insets.top,
            width = width - insets.left - insets.right,
            height = height - insets.top - insets.bottom
        )

    override fun moving(dx: Double, dy: Double) = LayoutRect(x + dx, y + dy, width, height)
    override fun toMutablePoint(): MutableLayoutPoint {
        return super.toMutablePoint()
    }

    companion object {
        val zero by lazy { LayoutRect(x = 0.0, y = 0.0, width = 0.0, height = 0.0) }

        fun make(x: Double, y: Double, size: Size) = LayoutRect(x, y, size.width, size.height)
        /**
         * A zero-size rectangle serves as the point.
         */
        fun point(x: Double, y: Double): LayoutPoint = LayoutRect(x, y, 0.0, 0.0)
    }

    override fun toString(): String {
        return "($x, $y - $width, $height)"
    }

    /**
     * Smallest box covering both: (0,0,2,2) with (3,1,1,4) spans x 0..4 and y 0..5, giving
     * (0,0,4,5).
     */
    fun union(rect: LayoutRect): LayoutRect {
        val xmin = min(x, rect.x)
        val ymin = min(y, rect.y)
        val xmax = max(maxX, rect.maxX)
        val ymax = max(maxY, rect.maxY)
        return LayoutRect(
            x = xmin,
            y = ymin,
            width = xmax - xmin,
            height = ymax - ymin
        )
    }
}
