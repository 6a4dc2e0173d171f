/*
 * Collects app, device, user and timing details into one plain-text report of "key: value"
 * entries, each followed by a blank line. The constructor reads fixed facts once: display, a
 * stored preference value, version, label and package name. appInfo() then runs eight helpers in a
 * fixed order, each appending to the previous string. Fields such as userToken, signedIn and
 * accessLevelAnalytics are set by callers and read when appInfo() runs, as are screen size, disk
 * figures, the stored JWT and the clock.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.applicationInfo
import fi.selbenix.common.utils.display
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.packageInfo
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val appSetIdentifier: String?,
    private val userProfile: UserProfile
) {

    /**
     * Letter S counts milliseconds, so three of them plus three literal zeros give six fractional
     * digits: 123 ms prints as 123000.
     */
    private val timestampFormatDefault = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'000'",
        Locale.US
    )
    /**
     * Its time zone is never set, so it formats in the JVM default zone for the TimestampLocalTZ
     * entry, while the other formatter is switched to UTC in init.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ",
        Locale.US
    )

    /**
     * These defaults stay "unknown" when the package lookup in init throws; applicationId is
     * assigned after the lookups, so that exception leaves it at its default too.
     */
    var versionNumber = "unknown"
    var appName = "unknown"
    var applicationId = "unknown"
    /**
     * Empty until a caller assigns it; printed under the device identifier key.
     */
    var userToken = ""
    val display: Display
    val firebaseInstanceId: String
    var signedIn = false
    var accessLevelAnalytics: AccessLevelAnalytics? = null

    init {
        val context = contextProvider()
        // Construction requires display() to return a value; a null makes the !! throw.
        display = display(context)!!
        // Falls back to "unknown" both when the key is absent and when null is stored.
        firebaseInstanceId = legacyPreferences(context)
            .getString("push_instance_token", "unknown") ?: "unknown"
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                versionNumber = context.packageInfo().versionName.toString()
                appName = packageManager.getApplicationLabel(
                    context.applicationInfo()
                ).toString()
            }
            applicationId = context.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }
        // Makes every Timestamp entry UTC.
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Appends one entry, rendering the value via string templating; e.g. addAttribute("",
     * "IsAndroid", true) yields "IsAndroid: true\n\n".
     */
    private fun addAttribute(str: String, key: String, value: Any): String {
        return "$str$key: $value\n\n"
    }

    private fun injectAppInfo(str: String): String {
        var currentString = str
        currentString = addAttribute(currentString, "AppName", appName)
        currentString = addAttribute(currentString, "Version", versionNumber)
        currentString = addAttribute(currentString, "BundleID", applicationId)
        currentString = addAttribute(currentString, "UserAgent", userAgent)
        return currentString
    }

    private fun injectAppSetInfo(str: String): String {
        var currentString = str
        // The entry is omitted entirely when no identifier was passed to the constructor.
        appSetIdentifier?.let {
            currentString = addAttribute(currentString, "AppSetIdentifier", it)
        }
        return currentString
    }

    private fun injectDeviceInfo(str: String): String {
        var currentString = str
        // Width and height come from the system resources on every call, e.g. "1080x2400", not
        // from the display field.
        currentString = addAttribute(
            currentString,
            "SCREEN_RESOLUTION",
            "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}"
        )
        currentString = addAttribute(currentString, "DISK_TOTAL_MB", DiskUtils.totalSpace())
        currentString = addAttribute(currentString, "DISK_FREE_MB", DiskUtils.freeSpace())
        currentString = addAttribute(currentString, "DISK_USED_MB", DiskUtils.usedSpace())
        return currentString
    }

    private fun injectExternalAttributes(str: String): String {
        var currentString = str

        currentString = addAttribute(
            currentString,
            "Push external id",
            userProfile.externalUserId ?: "none"
        )

        currentString = addAttribute(currentString, "RichieDeviceIdentifier", userToken)

        // get JWT if we have a token
        val lastToken =
            legacyPreferences(contextProvider())
                .getString("fi.selbenix.maggio.library.UserProfile.AUTH", null)
        // Read on each call with a fresh context from contextProvider; the jwt entry is omitted
        // when nothing is stored.
        if (lastToken != null) {
            currentString = addAttribute(currentString, "jwt", lastToken)
        }

        accessLevelAnalytics?.let { accessLevelAnalytics ->
            currentString = addAttribute(
                currentString,
                "AccessLevel",
                accessLevelAnalytics.accessLevel().analyticsValue
            )
        }

        return currentString
    }

    private fun injectOrientation(str: String): String {
        val orientation = AnalyticsUtils.getOrientationFromResolution(display)
        val analyticsOrientation = AnalyticsUtils.getAnalyticsOrientation(orientation)
        return addAttribute(str, "Orientation", analyticsOrientation)
    }

    private fun injectSignedInStatus(str: String): String {
        return addAttribute(str, "UserIsSignedIn", signedIn)
    }

    private fun injectSystemInfo(str: String): String {
        var currentString = str
        currentString = addAttribute(currentString, "OSVersion", Build.VERSION.RELEASE)
        currentString = addAttribute(currentString, "IsAndroid", true)
        currentString = addAttribute(currentString, "FirebaseInstanceId", firebaseInstanceId)
        return currentString
    }

    private fun injectTimestamp(str: String): String {
        var currentString = str
        // One Date feeds both entries so they describe the same instant, differing only in zone
        // and format.
        val now = Date()
        val timestamp = timestampFormatDefault.format(now)
        currentString = addAttribute(currentString, "Timestamp", timestamp)

        val timestampLocalTZ = timestampFormatRFC3339.format(now)
        currentString = addAttribute(currentString, "TimestampLocalTZ", timestampLocalTZ)
        return currentString
    }

    /**
     * Output order follows the call order here, e.g. AppSetIdentifier, when present, comes first
     * and disk figures last.
     */
    fun appInfo(): String {
        var str = ""
        str = injectAppSetInfo(str)
        str = injectOrientation(str)
        str = injectTimestamp(str)
        str = injectSystemInfo(str)
        str = injectSignedInStatus(str)
        str = injectExternalAttributes(str)
        str = injectAppInfo(str)
        str = injectDeviceInfo(str)
        return str
    }

}
