/*
 * Drives Google Play in-app updates for the host activity. checkForUpdates fetches update info,
 * and startUpdateIfAvailable picks an immediate or flexible flow by comparing how many days stale
 * the installed version is against the config thresholds. startUpdate then launches that flow. For
 * a confirmed flexible update, a listener watches the install state and, once the download
 * finishes, shows an indefinite snackbar whose action installs the update. onDestroy sets
 * isDestroyed, which stops new flows and snackbars, and lastFlexibleUpdateShown throttles repeated
 * checks.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

import java.util.Date

import kotlin.system.exitProcess

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
    private val localeContext: LocaleContext,
) {
    /**
     * One manager handles the info lookup, flow start, listener registration and completeUpdate,
     * so the listener registered in monitorFlexibleUpdate is unregistered on the same instance.
     */
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Set only when a flexible flow starts, so immediate flows never delay the next check; null
     * means no throttle applies.
     */
    private var lastFlexibleUpdateShown: Date? = null
    private var isDestroyed = false

    fun onDestroy() {
        isDestroyed = true
    }

    fun checkForUpdates() {
        // Don't check for updates too often
        val lastUpdate = lastFlexibleUpdateShown
        // 20 * 60 * 60 * 1000 = 72,000,000 ms, which is 20 hours. A flexible prompt shown 19 hours
        // ago skips this check, while one shown 21 hours ago lets it run.
        if (lastUpdate != null && Date().time - lastUpdate.time < 20 * 60 * 60 * 1000) {
            return
        }

        if (!config.isEnabled) {
            return
        }

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Only the success path is handled, so a failed info lookup ends the check with no update
        // started.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            startUpdateIfAvailable(appUpdateInfo)
        }
    }

    private fun startUpdateIfAvailable(appUpdateInfo: AppUpdateInfo) {
        when (appUpdateInfo.updateAvailability()) {
            UpdateAvailability.UNKNOWN -> {
                // Unknown update availability
            }

            UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                // No updates available
            }

            // Resumes with an immediate flow, whatever type was used when the update was first
            // started.
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                // An update already in progress - check if it needs to be resumed
                startUpdate(appUpdateInfo, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
            }

            UpdateAvailability.UPDATE_AVAILABLE -> {
                // An update is available
                val stalenessDays = appUpdateInfo.clientVersionStalenessDays() ?: 0

                // With an immediate threshold of 7 and a flexible threshold of 2: staleness 10
                // gives immediate if allowed, otherwise flexible; staleness 3 gives flexible only
                // if allowed; staleness 1 gives no update.
                val updateOptions = when {
                    stalenessDays >= config.immediateUpdateThreshold -> {
                        when {
                            appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()) -> AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                            appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()) -> AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                            else -> null
                        }
                    }

                    stalenessDays >= config.flexibleUpdateThreshold -> {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())) {
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                        } else {
                            null
                        }
                    }

                    else -> {
                        // Update is not old enough to trigger an update
                        null
                    }
                }

                // A null result means no allowed type matched, so nothing is launched.
                updateOptions?.let {
                    startUpdate(appUpdateInfo, it)
                }
            }

            else -> {
                Log.warn { "Unknown update availability: ${appUpdateInfo.updateAvailability()}" }
            }
        }
    }

    private fun startUpdate(appUpdateInfo: AppUpdateInfo, options: AppUpdateOptions) {
        if (isDestroyed) {
            return
        }

        // The timestamp is recorded before the flow runs, so the 20-hour throttle applies even if
        // the user declines the prompt.
        if (options.appUpdateType() == AppUpdateType.FLEXIBLE) {
            lastFlexibleUpdateShown = Date()
        }

        val startUpdateFlowTask = appUpdateManager.startUpdateFlow(appUpdateInfo, activity, options)
        // For an immediate flow, a result of 0 ends the process with exit code 0. For a flexible
        // flow, RESULT_OK starts monitoring the install. Any other result is logged as a warning.
        startUpdateFlowTask.addOnSuccessListener { result ->
            if (options.appUpdateType() == AppUpdateType.IMMEDIATE && result != null && result == 0) {
                // An immediate update flow that returned RESULT_CANCELED exits the app
                exitProcess(0)
            }

            if (result == Activity.RESULT_OK) {
                // The user confirmed the download
                if (options.appUpdateType() == AppUpdateType.FLEXIBLE) {
                    monitorFlexibleUpdate()
                }
            } else {
                Log.warn { "Update failed with result: $result" }
            }
        }
    }

    private fun monitorFlexibleUpdate() {
        // Declared before assignment so the lambda can refer to itself and unregister once
        // monitoring ends.
        var listener: InstallStateUpdatedListener? = null

        listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateCompletedNotification()
            }

            when (state.installStatus()) {
                InstallStatus.CANCELED,
                InstallStatus.FAILED,
                InstallStatus.INSTALLED,
                InstallStatus.DOWNLOADED,
                -> {
                    // Update completed, no need for further monitoring
                    listener?.let { appUpdateManager.unregisterListener(it) }
                }
            }
        }

        appUpdateManager.registerListener(listener)
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) {
            return
        }

        val notificationMessage = localeContext.getString(R.string.ui_app_update_snackbar_title)
        // LENGTH_INDEFINITE keeps the prompt visible until the user taps the action or it is
        // dismissed.
        val snackbar = Snackbar.make(snackbarView, notificationMessage, Snackbar.LENGTH_INDEFINITE)

        val notificationButton = localeContext.getString(R.string.ui_app_update_snackbar_button)
        snackbar.setAction(notificationButton) {
            // Trigger the install of the update
            appUpdateManager.completeUpdate()
        }

        // The colour resource is resolved without a theme and applied to the action text.
        val backgroundColor = ResourcesCompat.getColor(activity.resources, R.color.m_app_update_button_color, null)
        snackbar.setActionTextColor(backgroundColor)

        snackbar.show()
    }
}
