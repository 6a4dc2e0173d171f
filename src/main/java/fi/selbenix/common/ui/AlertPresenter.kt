/*
 * Shows a list of alert descriptions as dialogs, one at a time, and skips any alert that is not
 * due. It stores each alert's last show time in shared preferences. presentAlerts takes the head
 * of the list, presentAlert decides from the stored times, the app version code and the nag type
 * whether the alert appears, and showAlert builds the dialog. A button press or cancel in that
 * dialog moves on to the rest of the list, except for ALWAYS_QUIT alerts, which end the process.
 */
package fi.selbenix.common.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.packageInfo
import java.net.URL
import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {
    private const val LAST_ALERT_IDENTIFIER_KEY = "lastAlertIdentifierKey"

    fun presentAlerts(
        context: Context,
        alerts: List<AlertDescription>,
        preferencesName: String? = null,
        didFinish: (() -> Unit)? = null
    ) {
        // An empty list ends the recursion, so didFinish fires once, after the last alert has been
        // shown or skipped.
        val firstAlert = alerts.firstOrNull() ?: let {
            didFinish?.invoke()
            return
        }

        // Without a preferences name, show times go into the legacy preferences, so each name
        // keeps its own separate record.
        val preferences = preferencesName?.let {
            context.getSharedPreferences(it, Context.MODE_PRIVATE)
        } ?: legacyPreferences(context)

        presentAlert(context, preferences, firstAlert) {
            presentAlerts(context, alerts.drop(1), preferencesName, didFinish)
        }
    }

    private fun presentAlert(
        context: Context,
        preferences: SharedPreferences,
        alert: AlertDescription,
        didFinish: (() -> Unit)?
    ) {
        val packageInfo = context.packageInfo()

        // Per-alert key that holds the last show time in milliseconds.
        val uniqueKey = "lastshown ${alert.identifier}"

        // If the stored LAST_ALERT_IDENTIFIER_KEY value equals this identifier, the alert is
        // skipped and the chain goes on.
        if (preferences.getString(LAST_ALERT_IDENTIFIER_KEY, null) == alert.identifier) return didFinish?.invoke() ?: Unit

        val versionCode = packageInfo.versionCode
        val maxVersion = alert.maxVersion
        val lastAlertTime = preferences.getLong(uniqueKey, 0)
        val currentTime = Date().time
        // The interval is 300000 ms, or five minutes. For example, an ALWAYS alert last shown at
        // 1,000,000 ms can appear again only after 1,300,000 ms.
        val nagTimeExceeded = currentTime - lastAlertTime > 300000L

        val shouldShowAlways = alert.nagType == AlertDescription.NagType.ALWAYS && nagTimeExceeded
        // A ONCE alert qualifies only while no show time has been stored for it.
        val shouldShowOnce = alert.nagType == AlertDescription.NagType.ONCE && lastAlertTime == 0L
        val isAlwaysQuit = alert.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // A modified time later than the last show brings back any alert, for example one modified
        // at 2,000 after being shown at 1,000. A missing modified time counts as 0 and never
        // qualifies this way.
        val activateAlert = (alert.modified?.time ?: 0L) > lastAlertTime

        // The version check runs before any nag rule. An app version code above maxVersion skips
        // the alert, while an equal version code still allows it.
        if (maxVersion != null && versionCode > maxVersion) return didFinish?.invoke() ?: Unit
        if (!shouldShowAlways && !shouldShowOnce && !isAlwaysQuit && !activateAlert) return didFinish?.invoke() ?: Unit

        showAlert(context, alert, didFinish)

        // The show time is written as soon as the dialog is shown, without waiting for the user to
        // respond.
        preferences.edit().apply {
            putLong(uniqueKey, currentTime)
            apply()
        }
    }

    private fun showAlert(
        context: Context,
        alert: AlertDescription,
        didFinish: (() -> Unit)?
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setCustomTitle(AlertPresenterKt.titleViewForAlert(context, alert.title))

        // A button opens its action URL if it has one. URLs on the custom host are handled in the
        // app, and all other URLs go to the common launcher. After that the chain continues,
        // unless the alert is ALWAYS_QUIT.
        builder.setItems(alert.buttons.map { it.title }.toTypedArray()) { _, i ->
            alert.buttons[i].actionUrl?.also { url ->
                if (url.host == CustomActions.HOST) {
                    handleCustomAction(url, context)
                } else {
                    CommonIntentLauncher.openUrl(url.toString(), context)
                }
            }
            if (alert.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                didFinish?.invoke()
            }
        }
        // A cancel follows the same rule as a button press, so the chain never stalls on a
        // dismissed dialog.
        builder.setOnCancelListener {
            if (alert.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                didFinish?.invoke()
            }
        }
        builder.create().show()
    }

    @SuppressLint("BatteryLife")
    private fun handleCustomAction(url: URL, context: Context) {
        val path = url.path

        // Only a path that starts with the request-background-permission name does anything. Any
        // other path on the custom host is ignored.
        if (path.startsWith("/${CustomActions.RequestBackgroundPermission.name}")) {
            // Opens the system prompt that asks to exempt this package from battery optimisation.
            val action = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
            context.startActivity(
                Intent(
                    action,
                    Uri.parse("package:${context.packageName}")
                )
            )
        }
    }

    interface CustomActions {
        val name: String

        data object RequestBackgroundPermission : CustomActions {
            override val name: String = "request-background-permission"
        }

        companion object {
            const val HOST: String = "richie-books-app"
        }
    }
}
