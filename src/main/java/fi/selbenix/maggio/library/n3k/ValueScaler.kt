/*
 * Converts sizes using screen and text factors: PX values are divided by screenScale, SP values
 * are multiplied by textScale, and PT values pass through unchanged. For example, a screenScale of
 * 2.0 turns 10 PX into 5.0.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueScaler(
    val screenScale: Double,
    val textScale: Double,
) {

    fun scaleTextSizeToPixels(value: Double) = value * screenScale

    fun dpToPixels(value: Double) = screenScale * value

    fun scalePixels(value: Double) = value / screenScale

    fun scaleSP(value: Double) = value * textScale

    fun scale(value: Double, unit: SizeUnit): Double {
        return when (unit) {
            SizeUnit.PX -> scalePixels(value)
            SizeUnit.SP -> scaleSP(value)
            SizeUnit.PT -> value
        }
    }

    fun scale(value: ValueUnit): Double = scale(value.value, value.unit)
}
