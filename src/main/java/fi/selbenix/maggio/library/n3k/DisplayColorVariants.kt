/*
 * Pairs a light and a dark color integer, built from a color group, one color or spec variants,
 * and returns one of them by color mode.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Color
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.ColorVariants

data class DisplayColorVariants(val light: Int, val dark: Int) {
    companion object {
        /**
         * Transparent in both light and dark modes.
         */
        val clear: DisplayColorVariants =
            single(Color.TRANSPARENT)

        /**
         * A null group gives null rather than a default.
         */
        fun fromColorGroup(colorGroup: ColorGroup?): DisplayColorVariants? =
            colorGroup?.let { colorGroup ->
                DisplayColorVariants(
                    colorGroup.light,
                    colorGroup.dark,
                )
            }

        fun single(color: Int): DisplayColorVariants =
            DisplayColorVariants(color, color)

        fun specColors(
            variants: ColorVariants,
        ): DisplayColorVariants =
            DisplayColorVariants(
                variants.light.asColorInt,
                variants.dark.asColorInt,
            )
    }

    fun color(mode: ColorMode): Int =
        when (mode) {
            ColorMode.DARK -> dark
            ColorMode.LIGHT -> light
        }

    /**
     * Converts back to a ColorGroup with the same two values, so a round trip keeps both colors.
     */
    fun toColorGroup(): ColorGroup =
        ColorGroup(
            dark = dark,
            light = light,
        )
}
