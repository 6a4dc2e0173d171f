/*
 * Base activity that, on creation, locks phones to portrait and leaves other devices free to
 * rotate, and lets subclasses switch between the two at runtime.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.standalone.R

abstract class OrientationControlActivity : AppCompatActivity() {

    /**
     * Decides phone versus other by the device_type string resource, so the result follows
     * whichever resource qualifier set that value.
     */
    private fun isPhone() = resources.getString(R.string.device_type) == "phone"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultOrientationSupport()
    }

    fun hideActionBar() {
        supportActionBar?.hide()
    }

    fun enableFullOrientationSupport() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun setDefaultOrientationSupport() {
        if (isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            enableFullOrientationSupport()
        }
    }
}
