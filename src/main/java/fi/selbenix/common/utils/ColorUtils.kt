package fi.selbenix.common.utils

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Colour measures that the UI uses to pick readable foregrounds.
 */
object ColorUtils {
    /**
     * How bright the colour looks to the eye, from 0 (black) to 1 (white): the channels weighted
     * 0.299 red, 0.587 green and 0.114 blue. Alpha is ignored.
     */
    fun perceivedBrightness(@ColorInt color: Int): Double =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0
}
