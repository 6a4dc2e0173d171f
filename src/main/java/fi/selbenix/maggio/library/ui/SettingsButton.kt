/*
 * Models the closed set of buttons a settings screen can show, where each variant carries a title,
 * a style config and an enabled flag. Because the interface is sealed, a `when` over
 * SettingsButton without an `else` must cover every variant, so adding a new one breaks such
 * branches until they handle it. Variants differ mainly by type; a few also carry extra data such
 * as an asset, a URL or a URL template. As data classes, two buttons with equal fields compare
 * equal and hash alike.
 */
package fi.selbenix.maggio.library.ui

sealed interface SettingsButton : SettingsButtonItem {
    val title: String
    /**
     * Nullable here only to admit AppVersion, which alone declares it nullable and defaults it to
     * null; every other variant requires a non-null config.
     */
    val uiConfig: ButtonUiConfig?
    val isEnabled: Boolean

    data class Asset(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val asset: String,
    ) : SettingsButton

    data class ExternalUrl(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val url: String,
    ) : SettingsButton

    data class DisplaySettings(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true
    ) : SettingsButton

    data class ShowDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SendDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class Register(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SignIn(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class RestorePurchases(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SignOut(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * urlTemplate has no default and sits before isEnabled, so positional construction differs
     * from the other variants.
     */
    data class DeleteAccount(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        val urlTemplate: String,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * The only variant constructible with no arguments, because title defaults to an empty string
     * and uiConfig to null.
     */
    data class AppVersion(
        override val title: String = "",
        override val uiConfig: ButtonUiConfig? = null,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * This variant, CancelNewsDownload and DeleteNewsCache give isEnabled no default, so each
     * caller must decide it explicitly.
     */
    data class StartOfflineNewsDownload(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class CancelNewsDownload(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class DeleteNewsCache(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class ManagePushNotifications(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class ManagePrivacyPolicyConsent(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class OpenDevelopmentScreen(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton
}
