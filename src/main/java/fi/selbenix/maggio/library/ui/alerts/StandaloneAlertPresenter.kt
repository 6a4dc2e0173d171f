/*
 * Shows app-config alerts for a signed-in profile on the given lifecycle scope.
 * showAppConfigAlertIfNeeded launches one coroutine that runs the OAuth2 migration step first and
 * the general alert second. The migration step logs out a legacy-authenticated user and suspends
 * until the old-authentication dialog is dismissed, so the general alert never overlaps it. Both
 * steps return early when the profile has no appConfig.
 */
package fi.selbenix.maggio.library.ui.alerts

import android.app.AlertDialog
import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.ui.AlertPresenter
import fi.selbenix.common.ui.AlertPresenterKt
import fi.selbenix.common.utils.preferencesName
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class StandaloneAlertPresenter(
    private val context: Context,
    private val scope: LifecycleCoroutineScope,
) {

    private val logOutInteractor = LogOutInteractor()

    /**
     * Read from Provider on every access, so it reflects the current coordinator and is null
     * whenever none is set.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    private fun showAlertIfNeeded(userProfile: UserProfile) {
        val appConfig = userProfile.appConfig ?: return
        // listOfNotNull turns a missing alertConfiguration into an empty list, so AlertPresenter
        // is always called, possibly with nothing to show.
        AlertPresenter.presentAlerts(
            context,
            listOfNotNull(appConfig.alertConfiguration),
            preferencesName(context),
        )
    }

    private suspend fun showOAuth2LoginMigrationAlertIfNeeded(userProfile: UserProfile) {
        val appConfig = userProfile.appConfig ?: return
        val alert = appConfig.oauth2Config?.oldAuthenticationAlert ?: return

        // Only users still on the legacy authentication are logged out and shown the alert.

        if (!userProfile.isLegacyAuthenticated) return
        // Logout happens before the dialog, so the user is already signed out while the alert
        // explains why.
        logOutInteractor.logOut(false)

        showOldAuthAlert(alert)
    }

    private suspend fun showOldAuthAlert(alert: OAuth2Config.OldAuthenticationAlert) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val builder = AlertDialog.Builder(context)
            builder.setCustomTitle(
                AlertPresenterKt.titleViewForAlert(context, alert.title.orEmpty()),
            )
            builder.setMessage(alert.message)

            // Every way of closing the dialog, by either button or by cancelling it, ends in
            // dismissal, which resumes the suspended caller.
            builder.setOnDismissListener { continuation.resume(Unit) }

            alert.logInButtonTitle?.let { logInButtonTitle ->
                builder.setPositiveButton(
                    logInButtonTitle,
                ) { _, _ ->
                    navigationCoordinator?.run {
                        // Opens sign-in with no arguments; if no coordinator is registered, the
                        // button only closes the dialog.
                        showModalSignInView(emptyMap())
                    }
                }
            }

            alert.closeButtonTitle?.let { closeButtonTitle ->
                builder.setNegativeButton(closeButtonTitle) { _, _ -> }
            }

            try {
                builder.create().show()
            } catch (e: Exception) {
                Log.error(e)
                // Without this resume the coroutine would stay suspended forever, because no
                // dismissal can follow a dialog that was never shown.
                continuation.resume(Unit)
            }
        }

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        launchWithOuterScope(scope) {
            showOAuth2LoginMigrationAlertIfNeeded(userProfile)
            showAlertIfNeeded(userProfile)
        }
    }
}
