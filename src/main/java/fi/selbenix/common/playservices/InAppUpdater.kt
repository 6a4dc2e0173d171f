package fi.selbenix.common.playservices

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import fi.selbenix.common.Log
import fi.selbenix.common.R
import fi.selbenix.common.appconfig.InAppUpdateConfig
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

internal class InAppUpdater(
	private val activity: Activity,
	private val config: InAppUpdateConfig,
	private val snackbarView: View,
) {
	private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
	private var isDestroyed = false
	private var lastFlexibleUpdateShown: Date? = null

	/**
	 * Checks for available updates and starts the update flow if an update is available.
	 */
	fun checkForUpdates() {
		/* Show flexible update again only after 20h */
		lastFlexibleUpdateShown?.let { if (Date().time - it.time < TimeUnit.HOURS.toMillis(20L)) return }

		if (!config.isEnabled) return

		// Failures to fetch update info are ignored, and nothing happens until the next check.
		appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo -> startUpdateIfAvailable(appUpdateInfo) }
	}

	fun onDestroy() {
		isDestroyed = true
	}

	/**
	 * Starts monitoring flexible update and show a notification to user, when it is ready to complete
	 */
	private fun monitorFlexibleUpdate() {
		/* Need to do some trickery to reference variable before it is defined. First define variable to something, then edit it when
		 * it is defined. This is ok, because it is guaranteed that value is edited before callback returns */
		var listener: InstallStateUpdatedListener? = null
		listener = InstallStateUpdatedListener { state: InstallState ->

			if (state.installStatus() == InstallStatus.DOWNLOADED) {
				showUpdateCompletedNotification()
			}

			// Listening stops at DOWNLOADED, so the later INSTALLED state is never observed here.
			if (state.installStatus() == InstallStatus.INSTALLED ||
				state.installStatus() == InstallStatus.CANCELED ||
				state.installStatus() == InstallStatus.FAILED ||
				state.installStatus() == InstallStatus.DOWNLOADED) {
					/*
					 * Unregister listener immediately, it is no longer needed.
					 */
					listener?.let { appUpdateManager.unregisterListener(it) }
			}
		}

		appUpdateManager.registerListener(listener)
	}

	private fun showUpdateCompletedNotification() {
		// Callbacks can arrive after the activity is gone, so nothing is shown then.
		if (isDestroyed) return

		val text = activity.getString(R.string.ui_app_update_snackbar_title)

		val snackbar = Snackbar.make(snackbarView, text, Snackbar.LENGTH_INDEFINITE)

		val restartClickListener = View.OnClickListener {
			appUpdateManager.completeUpdate()
		}

		snackbar.setAction(activity.getString(R.string.ui_app_update_snackbar_button), restartClickListener)
		val color = activity.resources.getColor(R.color.richieCommonAppUpdateButtonColor, null)
		snackbar.setActionTextColor(color)
		snackbar.show()
	}

	private fun startUpdate(updateInfo: AppUpdateInfo, updateOptions: AppUpdateOptions) {
		// No new flow is started from a result that arrives after the activity is destroyed.
		if (isDestroyed) return

		if (updateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
			// Stamped before the flow starts, so a flexible prompt that is declined or fails still
			// suppresses new checks for 20 hours.
			lastFlexibleUpdateShown = Date()
		}

		appUpdateManager.startUpdateFlow(updateInfo, activity, updateOptions)
			.addOnSuccessListener { resultCode: Int? ->
				/* An immediate update cancelled by the user terminates the application */
				if (updateOptions.appUpdateType() == AppUpdateType.IMMEDIATE &&
					resultCode == RESULT_CANCELED) {
					// Quits the app so the user cannot keep running the version that reached the
					// immediate threshold.
					exitProcess(0)
				} else if (resultCode != RESULT_OK) {
					Log.warn { "Update failed with result: $resultCode" }
				} else if (updateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
					monitorFlexibleUpdate()
				}
			}
	}

	/**
	 * Starts an update if one is available and allowed by the configured thresholds.
	 */
	private fun startUpdateIfAvailable(updateInfo: AppUpdateInfo) {
		when (updateInfo.updateAvailability()) {
			/*
			 * Mockingly is it possible, that update is already being executed (developer tests)
			 */
			UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
				startUpdate(updateInfo, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
			}
			UpdateAvailability.UPDATE_AVAILABLE -> {
				// Unknown staleness counts as 0 days, so it only triggers an update when a
				// threshold is 0 or less.
				val stalenessDays = updateInfo.clientVersionStalenessDays() ?: 0
				val shouldEnforceFlexibleUpdate = stalenessDays >= config.flexibleUpdateThreshold
				val shouldEnforceUpdate = stalenessDays >= config.immediateUpdateThreshold

				// Immediate wins over flexible once staleness reaches its threshold, falling back
				// to flexible when immediate is not allowed. With thresholds of 3 (flexible) and
				// 14 (immediate), 5 stale days gives flexible and 20 gives immediate.
				val updateOptions = if (shouldEnforceUpdate) {
					if (updateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())) {
						AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
					} else if (updateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())) {
						AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
					} else {
						null
					}
				} else if (shouldEnforceFlexibleUpdate && updateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())) {
					AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
				} else {
					null
				}

				updateOptions?.let { startUpdate(updateInfo, it) }
			}
			UpdateAvailability.UNKNOWN,
			UpdateAvailability.UPDATE_NOT_AVAILABLE -> {}
			else -> Log.warn { "Unknown update availability: ${updateInfo.updateAvailability()}" }
		}
	}
}
