package fi.selbenix.common

import android.content.Context
import android.os.Build
import fi.selbenix.common.utils.packageInfo

/** The User-Agent that the app's own requests send. */
object UserAgent {
    /** Null when the app's package information cannot be read. */
    @JvmStatic
    fun getUserAgent(context: Context): String? =
        try {
            val info = context.packageInfo()
            "${context.packageName}/${info.versionName} (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
        } catch (e: Exception) {
            Log.warn(e)
            null
        }
}
