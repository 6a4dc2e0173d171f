package fi.selbenix.common

import kotlin.math.max
import kotlin.math.roundToInt

/** A size in whole pixels. */
data class IntSize(@JvmField val width: Int, @JvmField val height: Int) {
    /** This size scaled, keeping its aspect ratio, to the smallest size that covers [target]. */
    fun aspectFill(target: IntSize): IntSize {
        val scale = max(target.width.toDouble() / width, target.height.toDouble() / height)
        return IntSize((width * scale).roundToInt(), (height * scale).roundToInt())
    }
}

