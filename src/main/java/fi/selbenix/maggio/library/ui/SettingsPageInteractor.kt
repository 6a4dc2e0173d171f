/*
 * Carries out the actions behind the settings screen's buttons and toggles, with each public
 * method handling one user action. Most methods hand off to collaborators passed into the
 * constructor. Navigation goes to the NavigationCoordinator, purchase restore to IapRestorer,
 * offline news work to the optional SettingsNewsCache, and debug info to a DebugInfoSender built
 * from the same activity. Other actions start an Android activity or open a URL directly. Changing
 * the storage location is the one flow that asks for confirmation: the instance method asks the
 * user, and the companion method saves the choice, wipes the data and restarts the app.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.DataStorage
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.DebugInfoSender
import fi.selbenix.maggio.library.util.UniversalLinkOpener

internal class SettingsPageInteractor(
    private val activity: Activity,
    private val settingsNewsCache: SettingsNewsCache?,
    private val navigationCoordinator: NavigationCoordinator,
    private val universalLinkOpener: UniversalLinkOpener,
    private val iapRestorer: IapRestorer,
    private val userProfile: UserProfile,
) {

    private val logOutInteractor: LogOutInteractor = LogOutInteractor()

    private val debugInfoSender = DebugInfoSender(activity)

    /**
     * Read from the user profile on every access rather than cached, so a changed configuration is
     * seen the next time push settings are opened.
     */
    private val pushConfig: PushNotificationsConfiguration?
        get() = userProfile.getPushNotificationsConfiguration()

    /**
     * Does nothing when the screen was built without a news cache; the same holds for
     * deleteNewsCache and startOfflineNewsDownload.
     */
    fun cancelNewsDownload() {
        settingsNewsCache?.cancel()
    }

    fun deleteNewsCache() {
        settingsNewsCache?.delete()
    }

    /**
     * Builds a delete-account URL and opens it. The user name is Base64-encoded with the URL-safe
     * alphabet and no line breaks, and the result replaces every {base64} marker in the template.
     * When the profile has no user name nothing is opened. Uses the userProfile argument, not the
     * constructor field.
     */
    fun doDeleteAccount(userProfile: UserProfile, deleteAccountTemplate: String) {
        val userName = userProfile.getUserName() ?: return
        val bytes = userName.encodeToByteArray()
        val encoded = Base64.encode(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
        val urlString = deleteAccountTemplate.replace("{base64}", encoded.decodeToString())
        CommonIntentLauncher.openUrl(urlString, activity)
    }

    fun doRestorePurchases() {
        iapRestorer.restorePurchases(activity)
    }

    fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    /**
     * Does nothing when the sender has no debug info; otherwise shows the raw text in
     * TextDisplayActivity.
     */
    fun doShowDebugInfo() {
        val details = debugInfoSender.debugInfo ?: return
        val intent = TextDisplayActivity.createIntent(activity, TextContent.RawString(details))
        activity.startActivity(intent)
    }

    fun doShowPrivacyPolicy() {
        navigationCoordinator.showPrivacyPolicyFragment()
        SettingsPageAnalyticsHelper.onPrivacyPolicyConsentButtonTapped()
    }

    /**
     * A push configuration that names an asset takes precedence; with no config or no asset name
     * the built-in push settings screen is shown.
     */
    fun doShowPushNotificationSettings() {
        val assetName = pushConfig?.assetName
        if (assetName != null) {
            navigationCoordinator.showViewFromAsset(assetName)
        } else {
            navigationCoordinator.showPushNotificationSettingsUI()
        }
    }

    fun doSignIn() {
        SettingsPageAnalyticsHelper.onUserTouchedLoginButton()
        navigationCoordinator.showModalSignInView(emptyMap())
    }

    fun doSignOut() {
        SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()
        logOutInteractor.logOut(true)
    }

    fun openAsset(assetName: String) {
        navigationCoordinator.showViewFromAsset(assetName)
    }

    fun openDisplaySettings() {
        val intent = Intent(Settings.ACTION_DISPLAY_SETTINGS)
        activity.startActivity(intent)
    }

    /**
     * Offers the URL to the universal link opener first, with an empty completion callback. Only
     * when the opener reports NOT_HANDLED is the URL opened as a plain link through the given
     * context. The analytics event fires in both cases.
     */
    fun openExternalUrl(urlString: String, context: Context) {
        val result = universalLinkOpener.tryToOpenUniversalLink(
            urlString,
            NavigationSource.UniversalLink(urlString),
            null,
        ) {
            /* no-op */
        }

        if (result == SelectionItemAction.NOT_HANDLED) {
            CommonIntentLauncher.openUrl(urlString, context)
        }

        UIEventHelperKt.onSettingsExternalLinkTapped(urlString)
    }

    fun openLegalInformationActivity() {
        val intent = TextDisplayActivity.createIntent(activity, TextContent.StringResource(R.raw.licenses))
        activity.startActivity(intent)
    }

    fun openSettingsDevelopmentScreen() {
        navigationCoordinator.openSettingsDevelopmentScreen()
    }

    fun register() {
        navigationCoordinator.showModalRegisterUserView(emptyMap())
    }

    /**
     * Returns at once if the option is already selected. Otherwise it asks for confirmation: the
     * positive button runs the companion setStorageLocation, while the negative button and
     * dismissing the dialog both call onCancel so the caller can put its toggle back. If creating
     * or showing the dialog throws, the exception is only logged and onCancel is not called.
     */
    fun setStorageLocation(userProfile: UserProfile, storageOption: StorageOption, onCancel: () -> Unit) {
        if (storageOption == userProfile.getStorageLocation()) {
            return
        }
        val builder = AlertDialog.Builder(activity).apply {
            setTitle(activity.getString(R.string.ui_data_storage_alert_title))
            setMessage(activity.getString(R.string.ui_data_storage_alert_message))
            setPositiveButton(activity.getString(R.string.ui_data_storage_alert_positive)) { _, _ ->
                setStorageLocation(userProfile, storageOption, activity)
            }
            setNegativeButton(activity.getString(R.string.ui_data_storage_alert_negative)) { _, _ ->
                onCancel()
            }
            setOnCancelListener {
                onCancel()
            }
        }
        try {
            builder.create().show()
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    fun startOfflineNewsDownload() {
        settingsNewsCache?.cache()
    }

    companion object {

        /**
         * Clears stored ETags and deletes the data directory of every StorageOption, not just the
         * old one, skipping options whose directory resolves to null.
         */
        private fun clearAndDeleteAppData(userProfile: UserProfile, activity: Activity) {
            userProfile.clearETags()
            StorageOption.entries.forEach { storageOption ->
                DataStorage.storageDir(activity, storageOption)?.let {
                    Helpers.deleteDirectory(it)
                }
            }
        }

        /**
         * Order matters here. The new location is saved before the data is wiped, and the app is
         * restarted last so that it starts with empty storage at the new location. Marked
         * JvmStatic so Java can call it as a static method.
         */
        @JvmStatic
        fun setStorageLocation(userProfile: UserProfile, storageOption: StorageOption, activity: Activity) {
            userProfile.setStorageLocation(storageOption)
            clearAndDeleteAppData(userProfile, activity)
            AppUtils.restartApp(activity)
        }
    }
}
