package fi.selbenix.common.analytics

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.Display

/** Small helpers shared by the analytics senders. */
object AnalyticsUtils {
    /**
     * The orientation that the display's current size gives, as a [Configuration] orientation
     * constant: wider than high is landscape, otherwise portrait. Without a display it is
     * ORIENTATION_UNDEFINED.
     */
    @JvmStatic
    fun getOrientationFromResolution(display: Display?): Int {
        display ?: return Configuration.ORIENTATION_UNDEFINED
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        return if (size.x > size.y) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
    }

    /** The "Orientation" attribute's value for a [Configuration] orientation constant. */
    @JvmStatic
    fun getAnalyticsOrientation(orientation: Int): String = when (orientation) {
        Configuration.ORIENTATION_PORTRAIT -> "portrait"
        Configuration.ORIENTATION_LANDSCAPE -> "landscape"
        else -> "unknown"
    }

    /**
     * Stores the IAB TCF consent string under the standard key of the app's default preferences,
     * where SDKs such as Firebase Analytics read it.
     */
    @JvmStatic
    fun setIabConsentString(context: Context, iabConsentString: String?) {
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .edit()
            .putString("IABTCF_TCString", iabConsentString)
            .apply()
    }
}
