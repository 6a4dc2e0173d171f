/*
 * Applies a typeface, a text size in sp, a text color, a background and all-caps to buttons and
 * text views. The two explicit overloads are the same except for the color type: one takes a
 * single color int and the other a ColorStateList. The config-based overload resolves each
 * ColorGroup for the current theme and builds a rounded, bordered background. It then passes these
 * to whichever explicit overload matches the type that colorForCurrentTheme returns.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ButtonUiConfig
import fi.selbenix.maggio.library.ui.createRoundBorderBackground

fun Button.configureButtonStyle(
    typeface: Typeface,
    textSize: Float,
    textColor: Int,
    backgroundDrawable: Drawable,
    allCaps: Boolean,
) {
    this.typeface = typeface
    // The size is read as sp, so it also scales with the user's system font size setting.
    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    setTextColor(textColor)
    background = backgroundDrawable
    isAllCaps = allCaps
}

internal fun Button.configureButtonStyle(
    typeface: Typeface,
    textSize: Float,
    textColor: ColorStateList,
    backgroundDrawable: Drawable,
    allCaps: Boolean,
) {
    this.typeface = typeface
    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    setTextColor(textColor)
    background = backgroundDrawable
    isAllCaps = allCaps
}

/**
 * Corner radius and stroke width come from dimension resources, so every config-driven button has
 * the same shape, and only fonts, colors and caps differ.
 */
internal fun Button.configureButtonStyle(config: ButtonDisplayConfig) {
    configureButtonStyle(
        typeface = typeface(config.font.name),
        textSize = config.font.size,
        textColor = config.textColor.colorForCurrentTheme(context),
        backgroundDrawable = createRoundBorderBackground(
            resources.getDimension(R.dimen.m_button_corner_radius),
            config.backgroundColor.colorForCurrentTheme(context),
            resources.getDimension(R.dimen.m_button_stroke_width),
            config.borderColor.colorForCurrentTheme(context),
        ),
        allCaps = config.allCaps,
    )
}

/**
 * No background is set here, so the view keeps its current one, and the typeface comes straight
 * from the config instead of a lookup by font name.
 */
internal fun TextView.configureTextButtonStyle(config: ButtonUiConfig) {
    typeface = config.font.typeface
    setTextSize(TypedValue.COMPLEX_UNIT_SP, config.font.size)
    setTextColor(config.textColor)
    isAllCaps = config.isAllCaps
}
