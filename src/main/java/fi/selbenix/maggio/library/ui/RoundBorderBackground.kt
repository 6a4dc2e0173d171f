package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue

/**
 * A rounded background in [color] with a [strokeWidth] px outline in [strokeColor]. The corner
 * radius is given in dp and drawn at the screen's density.
 */
fun createRoundBorderBackground(radiusDp: Float, color: Int, strokeWidth: Float, strokeColor: Int): Drawable =
    RoundBorderBackgroundDrawable(
        color,
        strokeColor,
        strokeWidth,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, Resources.getSystem().displayMetrics),
    )
