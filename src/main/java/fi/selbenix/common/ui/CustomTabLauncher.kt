/*
 * Opens a URL in a Custom Tab styled with the app's toolbar colours. If starting the tab throws,
 * it falls back to the common URL launcher instead.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL

object CustomTabLauncher {
    fun openWebView(activity: Activity, url: URL) {
        val customTabsIntent = CustomTabsIntent.Builder()
            .apply {
                // OR-ing with 0xff000000 sets the alpha byte to ff, so the main toolbar colour is
                // fully opaque. The secondary colour is used exactly as defined.
                setToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor) or 0xff000000.toInt())
                setSecondaryToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
                setShowTitle(true)
            }
            .build()
        try {
            customTabsIntent.intent.data = Uri.parse(url.toString())
            activity.startActivity(customTabsIntent.intent, customTabsIntent.startAnimationBundle)
        } catch (exception: Exception) {
            CommonIntentLauncher.openUrl(url.toString(), activity)
        }
    }
}
