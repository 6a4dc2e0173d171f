/*
 * Optional styling for titles, descriptions, settings cards and toggles; every field is nullable,
 * and colors are held as Int values.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Typeface

data class UiConfig(
    val titleFont: Font?,
    val titleColor: Int?,
    val descriptionColor: Int?,
    val cardBackground: SettingsBackgroundConfig?,
    val toggleFont: Font?,
    val toggleSelectionColor: Int?,
) {
    data class Font(
        val typeface: Typeface,
        val size: Float,
    )
}
