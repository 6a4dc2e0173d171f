package fi.selbenix.common.appconfig.n3k

import kotlin.math.roundToInt

/**
 * One colour as four components in the range 0..1, the last one being the alpha.
 */
data class Color(
    val red: Double,
    val green: Double,
    val blue: Double,
    val alpha: Double,
) {
    /**
     * The colour as an Android ARGB int, each component scaled to 0..255.
     */
    val asColorInt: Int
        get() = android.graphics.Color.argb(
            (alpha * 255).roundToInt(),
            (red * 255).roundToInt(),
            (green * 255).roundToInt(),
            (blue * 255).roundToInt(),
        )
}
