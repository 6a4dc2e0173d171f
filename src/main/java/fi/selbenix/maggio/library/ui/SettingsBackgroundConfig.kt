/*
 * Holds radius, fill colour, stroke width and stroke colour for a settings background.
 */
package fi.selbenix.maggio.library.ui

data class SettingsBackgroundConfig(
    val radius: Float,
    val color: Int,
    val strokeWidth: Float,
    val strokeColor: Int
)
