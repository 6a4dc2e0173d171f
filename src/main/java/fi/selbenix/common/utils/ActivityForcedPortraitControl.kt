/*
 * Sets each created activity's requested orientation: portrait when the device-type string
 * resource equals "phone", otherwise unspecified.
 */
package fi.selbenix.common.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import fi.selbenix.common.Log
import fi.selbenix.common.R

/** Keeps phones in portrait mode; other devices use an unspecified orientation. */
object ActivityForcedPortraitControl {

    /**
     * Null until the first onCreate; after that it caches the resource check for every later
     * activity.
     */
    private var isPhone: Boolean? = null

    fun onCreate(activity: Activity) {
        val isPhone: Boolean = isPhone ?: (activity.resources.getString(R.string.richiecommon_device_type) == "phone").also {
            isPhone = it
        }

        val targetOrientation = if (isPhone) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        @Suppress("TooGenericExceptionCaught")
        try {
            activity.requestedOrientation = targetOrientation
        } catch (t: Throwable) {
            Log.warn(t)
        }
    }
}
