/*
 * Builds the settings screen's model: an ordered list of button groups, toggles and a version
 * entry, plus a background colour and default styling. createSettingsViewModel is the entry point.
 * It first tries to refresh only the news download group of the previous model, and otherwise
 * rebuilds every item from the user profile, login state and news caching status. Each item
 * builder returns null when its feature is off or unconfigured, and null items are left out.
 * Button styling comes from a per-button display config when the settings view configuration has
 * one, and otherwise from the app's global primary-button colours.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.ColorStateListBuilder
import fi.selbenix.common.utils.packageInfo
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.UiStringHelper
import java.io.File
import java.util.Locale
import java.util.Objects
import kotlin.math.roundToInt

/**
 * The complete state the settings screen renders; items are shown in list order, and uiDefaults
 * holds the shared styling built by defaultUiConfig.
 */
internal data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig,
)

/**
 * Returns null, which hides the storage toggle, when there is no external files directory. Free
 * space for both locations is measured on the file-system executor because it touches the disk.
 * The selected index is the ordinal of the stored StorageOption, so the internal and external
 * labels must follow the enum's order. A custom font and selection colour are applied only when
 * the display config defines a data_storage toggle; otherwise uiConfig stays null.
 */
private suspend fun dataStorageToggleItem(context: Context, userProfile: UserProfile, defaultUiConfig: UiConfig): SettingsViewModelItem.Toggle? {
    val (freeSpaceInternal, freeSpaceExternal) = withExecutorContext(ExecutorPool.INSTANCE.getFsExecutor()) {
        val externalFilesDir = StorageOption.sdCardFilesDir(context) ?: return@withExecutorContext null
        val freeSpaceInternal = context.filesDir.formattedFreeSpaceInGigabytes()
        val freeSpaceExternal = externalFilesDir.formattedFreeSpaceInGigabytes()
        freeSpaceInternal to freeSpaceExternal
    } ?: return null

    return SettingsViewModelItem.Toggle(
        title = context.getString(R.string.ui_data_storage_title),
        toggleStrings = listOf(
            context.getString(R.string.ui_data_storage_internal),
            context.getString(R.string.ui_data_storage_external),
        ),
        description = context.getString(R.string.ui_data_storage_description, freeSpaceInternal, freeSpaceExternal),
        selectedIndex = userProfile.storageLocation.ordinal,
        toggleType = ToggleType.STORAGE_SELECTION,
        uiConfig = userProfile.settingsViewConfiguration?.displayConfig?.toggles?.get("data_storage")?.let { displayConfig ->
            val font = UiConfig.Font(typeface(displayConfig.font.name), displayConfig.font.size)
            val colorAccent = displayConfig.selectionColor.colorForCurrentTheme(context)

            defaultUiConfig.copy(toggleFont = font, toggleSelectionColor = colorAccent)
        },
    )
}

/**
 * Gives free bytes in GiB with two decimals and a dot separator whatever the device locale; for
 * example, 5368709120 free bytes gives 5.00.
 */
private fun File.formattedFreeSpaceInGigabytes() = String.format(Locale.US, "%.2f", freeSpace / 1024.0 / 1024.0 / 1024.0)

/**
 * True only if at least one topic has a name; a null config, a null topic list or only unnamed
 * topics all hide the push group.
 */
private fun hasUserVisibleTopics(configuration: PushNotificationsConfiguration?): Boolean {
    return configuration?.topics?.any { it.name != null } == true
}

/**
 * Looks up styling for one button id in the settings view display config. It falls back to the
 * global primary-button style when the config, its buttons map or that id is missing.
 */
private fun Context.buttonUiConfig(buttonId: String, userProfile: UserProfile): ButtonUiConfig {
    return userProfile.settingsViewConfiguration?.displayConfig?.buttons?.get(buttonId)?.let {
        buttonUiConfigFromDisplayConfig(this, it)
    } ?: buttonUiConfigFromUiConfiguration(this, userProfile)
}

/**
 * Applies the configured font and one text colour for all states. The background uses the standard
 * corner radius and stroke width, in the configured border and background colours.
 */
private fun buttonUiConfigFromDisplayConfig(context: Context, buttonConfig: ButtonDisplayConfig): ButtonUiConfig {
    return ButtonUiConfig(
            UiConfig.Font(typeface(buttonConfig.font.name), buttonConfig.font.size),
            ColorStateListBuilder.build {
                addState(color = buttonConfig.textColor.colorForCurrentTheme(context))
            },
            SettingsBackgroundConfig(
                    context.resources.getDimension(R.dimen.m_button_corner_radius),
                    strokeColor = buttonConfig.borderColor.colorForCurrentTheme(context),
                    color = buttonConfig.backgroundColor.colorForCurrentTheme(context),
                    strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width)
            ),
            buttonConfig.allCaps
    )
}

private fun buttonUiConfigFromUiConfiguration(context: Context, userProfile: UserProfile): ButtonUiConfig {
    val colorsConfiguration = userProfile.uiConfiguration.colorsConfiguration
    val uiConfiguration = userProfile.uiConfiguration

    val textColor = colorsConfiguration.primaryButtonTextColor.colorForCurrentTheme(context)
    val backgroundColor = colorsConfiguration.primaryButtonBackgroundColor.colorForCurrentTheme(context)
    val strokeColor = colorsConfiguration.primaryButtonTintColor.colorForCurrentTheme(context)
    val disabledTextColor = colorsConfiguration.primaryButtonDisabledTextColor.colorForCurrentTheme(context)
    // Button style 0 gives an outlined button: a transparent fill with a stroke in the tint
    // colour. Any other style gives a filled button in the background colour with no stroke.
    val backgroundConfig = if (uiConfiguration.getButtonStyle(false) == 0) {
            SettingsBackgroundConfig(
                    context.resources.getDimension(R.dimen.m_button_corner_radius),
                    Color.TRANSPARENT,
                    context.resources.getDimension(R.dimen.m_button_stroke_width),
                    strokeColor
            )
        } else {
            SettingsBackgroundConfig(
                    context.resources.getDimension(R.dimen.m_button_corner_radius),
                    backgroundColor,
                    0f,
                    0
            )
        }
    // Reads the dimension's raw value instead of a pixel size; complexToFloat returns the number
    // in its declared unit without converting it to pixels.
    val textSizeValue = TypedValue()
    context.resources.getValue(R.dimen.button_default_text_size, textSizeValue, true)

    return ButtonUiConfig(
            UiConfig.Font(Typeface.DEFAULT, TypedValue.complexToFloat(textSizeValue.data)),
            ColorStateListBuilder.build {
                // The disabled state is added before the catch-all entry because a colour state
                // list uses the first entry that matches.
                addState(-android.R.attr.state_enabled, disabledTextColor)
                addState(color = textColor)
            },
            backgroundConfig,
            false,
    )
}

/**
 * Defaults shared by items. The group title font and colour, the help-text colour and the card
 * background come from the display config, and the toggle selection colour comes from the app
 * accent colour. Each is null when its source is missing, and toggleFont is always null here.
 */
private fun Context.defaultUiConfig(displayConfig: SettingsViewConfiguration.DisplayConfig?, uiConfiguration: UiConfiguration?) = UiConfig(
        titleFont = displayConfig?.groupsTitleFont?.let { UiConfig.Font(typeface(it.name), it.size) },
        titleColor = displayConfig?.colors?.groupsTitle?.colorForCurrentTheme(this),
        descriptionColor = displayConfig?.colors?.helpText?.colorForCurrentTheme(this),
        cardBackground = displayConfig?.colors?.let {
            // The card background uses a fixed radius of 10 and a border 2 dp wide, converted to
            // pixels.
            SettingsBackgroundConfig(
                    radius = 10f,
                    color = it.groupsBackground.colorForCurrentTheme(this),
                    strokeWidth = Helpers.convertDpToPixels(this, 2f),
                    strokeColor = it.groupsBorder.colorForCurrentTheme(this)
            )
        },
        toggleFont = null,
        toggleSelectionColor = uiConfiguration?.colorsConfiguration?.colorAccent?.colorForCurrentTheme(this)
)

/**
 * Restore-purchases group, present only when in-app purchases are enabled; the button uses the
 * store style id.
 */
private fun purchasesItem(context: Context, userProfile: UserProfile) =
    if (userProfile.isIapEnabled) {
        SettingsViewModelItem.ButtonGroup(
                title = context.getString(R.string.ui_purchases_card_title),
                items = listOf(
                        SettingsButton.RestorePurchases(
                                Objects.requireNonNull(context.getString(R.string.ui_restore_button_title)),
                                context.buttonUiConfig("store", userProfile)
                        )
                ),
                description = null,
        )
    } else {
        null
    }

/**
 * Returns null when login is disabled, and a missing login provider counts as logged out. When
 * logged in, the group title is the user name and the group holds a sign-out button. Otherwise it
 * holds a sign-in button, plus a register button only when the app config has a registration URL.
 * Sign-in and sign-out share the sign_in style id.
 */
private fun signInOrOutItem(context: Context, userProfile: UserProfile, loginStateProvider: LoginStateProvider?): SettingsViewModelItem.ButtonGroup? {
    val loginEnabled = userProfile.isUserLoginEnabled
    if (!loginEnabled) return null

    return if (loginStateProvider?.isUserLoggedIn() == true) {
        val message = loginStateProvider.userName
        SettingsViewModelItem.ButtonGroup(
                message,
                listOf(
                        SettingsButton.SignOut(
                                Objects.requireNonNull(context.getString(R.string.ui_sign_out_button_title)),
                                context.buttonUiConfig("sign_in", userProfile)
                        )
                ),
                null
        )
    } else {
        val items = arrayListOf<SettingsButton>(
                SettingsButton.SignIn(
                        Objects.requireNonNull(context.getString(R.string.ui_sign_in_button_title)),
                        context.buttonUiConfig("sign_in", userProfile)
                )
        )
        if (userProfile.appConfig?.registrationUrl != null) {
            items.add(
                    SettingsButton.Register(
                            Objects.requireNonNull(context.getString(R.string.ui_register_button_title)),
                            context.buttonUiConfig("register", userProfile)
                    )
            )
        }

        SettingsViewModelItem.ButtonGroup(
                UiStringHelper.getSignInTitle(context, userProfile),
                items,
                null
        )
    }
}

/**
 * Shown only when some push topic has a user-visible name.
 */
private fun pushNotificationsItem(context: Context, userProfile: UserProfile): SettingsViewModelItem.ButtonGroup? {
    return if (hasUserVisibleTopics(userProfile.pushNotificationsConfiguration)) {
        SettingsViewModelItem.ButtonGroup(
                title = context.getString(R.string.ui_push_notifications_title),
                items = listOf(
                        SettingsButton.ManagePushNotifications(
                                Objects.requireNonNull(context.getString(R.string.ui_manage_push_notifications)),
                                context.buttonUiConfig("push_notification_settings", userProfile)
                        )
                ),
                description = null,
        )
    } else {
        null
    }
}

/**
 * Turns each configured extra group into a button group, or returns null when the configuration
 * has no extra groups. Besides the login rule below, a button is dropped when its type is unknown
 * or when the field its type needs (asset, url or urlTemplate) is null. Groups left with no
 * buttons are removed. A group's buttonDisplayConfig styles all of its buttons, falling back to
 * the global style.
 */
private fun Context.extraGroups(userProfile: UserProfile, loginStateProvider: LoginStateProvider?) = userProfile.settingsViewConfiguration?.extraGroups?.let { extraGroups ->
    extraGroups.map { extraGroup ->
        SettingsViewModelItem.ButtonGroup(
                title = extraGroup.title,
                items = extraGroup.buttons.mapNotNull { button ->
                    // Logged-in-only buttons are hidden only when a login provider reports a logged-out user
                    if (button.loggedInOnly && loginStateProvider != null && !loginStateProvider.isUserLoggedIn()) {
                        null
                    } else {
                        when (button.type) {
                            SettingsViewButton.Type.HTML_ASSET -> {
                                SettingsButton.Asset(
                                        title = button.title,
                                        asset = button.asset ?: return@mapNotNull null, uiConfig = extraGroup.buttonDisplayConfig?.let {
                                    buttonUiConfigFromDisplayConfig(this, it)
                                } ?: buttonUiConfigFromUiConfiguration(this, userProfile))
                            }
                            SettingsViewButton.Type.EXTERNAL_URL -> {
                                SettingsButton.ExternalUrl(
                                        title = button.title,
                                        url = button.url ?: return@mapNotNull null, uiConfig = extraGroup.buttonDisplayConfig?.let {
                                    buttonUiConfigFromDisplayConfig(this, it)
                                } ?: buttonUiConfigFromUiConfiguration(this, userProfile))
                            }
                            SettingsViewButton.Type.DELETE_ACCOUNT -> {
                                SettingsButton.DeleteAccount(
                                        title = button.title,
                                        urlTemplate = button.urlTemplate ?: return@mapNotNull null, uiConfig = extraGroup.buttonDisplayConfig?.let {
                                    buttonUiConfigFromDisplayConfig(this, it)
                                } ?: buttonUiConfigFromUiConfiguration(this, userProfile))
                            }

                            SettingsViewButton.Type.UNKNOWN -> null
                        }
                    }
                },
                description = null,
        )
    }.filter { it.items.isNotEmpty() }
}

/**
 * Debug tools group for alpha builds only. The development screen button is built only when its
 * config exists, and listOfNotNull drops it otherwise. All buttons use the store style id.
 */
private fun alphaBuildItem(context: Context, userProfile: UserProfile): SettingsViewModelItem.ButtonGroup? {
    return if (AlphaBuildSettings.isAlphaBuild) {
        SettingsViewModelItem.ButtonGroup(
                title = context.getString(R.string.ui_alpha_build_settings),
                items = listOfNotNull(
                        SettingsButton.SendDebugInfo(
                                Objects.requireNonNull(context.getString(R.string.ui_send_debug_info_button)),
                                context.buttonUiConfig("store", userProfile)
                        ),
                        SettingsButton.ShowDebugInfo(
                                Objects.requireNonNull(context.getString(R.string.ui_show_debug_info_button)),
                                context.buttonUiConfig("store", userProfile)
                        ),
                        if (userProfile.appConfig?.settingsDevelopmentScreenConfig != null) {
                            SettingsButton.OpenDevelopmentScreen(
                                    Objects.requireNonNull(context.getString(R.string.ui_development_tools)),
                                    context.buttonUiConfig("store", userProfile)
                            )
                        } else null
                ),
                description = null,
        )
    } else {
        null
    }
}

/**
 * Both flags must be true; a missing app config hides the display settings group.
 */
private fun showZoomAdjustToggle(userProfile: UserProfile) =
        userProfile.appConfig?.isUserZoomAdjustEnabled == true && userProfile.appConfig?.isEditionsSdkEnabled == true

private fun displaySettingsItem(context: Context, userProfile: UserProfile): SettingsViewModelItem.ButtonGroup? =
        if (showZoomAdjustToggle(userProfile)) {
            SettingsViewModelItem.ButtonGroup(
                    title = null,
                    description = context.getString(R.string.ui_display_settings_description),
                    items = listOf(
                            SettingsButton.DisplaySettings(
                                    Objects.requireNonNull(context.getString(R.string.ui_display_settings_button_title)),
                                    context.buttonUiConfig("store", userProfile)
                            )
                    )
            )
        } else null

/**
 * Returns null unless the app config enables manual news caching. The buttons and description
 * depend on the caching status, and every button uses the global primary style.
 */
internal fun Context.downloadNewsItem(
        userProfile: UserProfile,
        newsCachingStatus: SettingsNewsCache.CachingStatus,
        cacheSizeInBytes: Long,
): SettingsViewModelItem.ButtonGroup? {
    val newsCacheConfig = userProfile.appConfig?.newsCacheConfig?.takeIf { it.isManualCachingEnabled } ?: return null

    // Whole megabytes by integer division, so 1572864 bytes shows as 1.
    val cacheSizeFormatted = (cacheSizeInBytes / 1024 / 1024).let {
        this.getString(R.string.ui_news_download_cache_size, it)
    }

    // With an explanation configured, the explanation and the size are separated by a blank line;
    // otherwise the size alone is used.
    val description = newsCacheConfig.manualCachingExplanation?.let {
        """
                $it

                $cacheSizeFormatted
            """.trimIndent()
    } ?: cacheSizeFormatted

    val title = getString(R.string.ui_news_download_title)

    // Inactive offers start and delete, and deleting shows the same two buttons disabled. Caching
    // shows a progress row with a cancel button, and cancelling shows it with cancel disabled.
    // Progress is scaled to a rounded percentage, so 0.456 becomes 46.
    val buttons = when (newsCachingStatus) {
        is SettingsNewsCache.CachingStatus.Inactive -> listOf(
                SettingsButton.StartOfflineNewsDownload(getString(R.string.ui_news_download_start_download), buttonUiConfigFromUiConfiguration(this, userProfile), isEnabled = true),
                SettingsButton.DeleteNewsCache(getString(R.string.ui_news_download_delete_cache), buttonUiConfigFromUiConfiguration(this, userProfile), isEnabled = true)
        )
        is SettingsNewsCache.CachingStatus.IsCaching -> listOf(
                SettingsButtonProgress(
                        progress = (newsCachingStatus.progress * 100).roundToInt(),
                        cancelButton =
                        SettingsButton.CancelNewsDownload(getString(R.string.ui_news_download_stop), buttonUiConfigFromUiConfiguration(this, userProfile), isEnabled = true)
                )
        )
        is SettingsNewsCache.CachingStatus.IsCancelling -> listOf(
                SettingsButtonProgress(
                        progress = (newsCachingStatus.progress * 100).roundToInt(),
                        cancelButton =
                        SettingsButton.CancelNewsDownload(getString(R.string.ui_news_download_stop), buttonUiConfigFromUiConfiguration(this, userProfile), isEnabled = false)
                )
        )
        is SettingsNewsCache.CachingStatus.IsDeleting -> listOf(
                SettingsButton.StartOfflineNewsDownload(getString(R.string.ui_news_download_start_download), buttonUiConfigFromUiConfiguration(this, userProfile), isEnabled = false),
                SettingsButton.DeleteNewsCache(getString(R.string.ui_news_download_delete_cache), buttonUiConfigFromUiConfiguration(this, userProfile), isEnabled = false)
        )
    }

    // The explanation appears only while inactive. During caching only the size is shown, and the
    // cancelling and deleting states show a status message instead.
    val finalDescription = when (newsCachingStatus) {
        is SettingsNewsCache.CachingStatus.Inactive -> description
        is SettingsNewsCache.CachingStatus.IsCaching -> cacheSizeFormatted
        is SettingsNewsCache.CachingStatus.IsCancelling -> getString(R.string.ui_news_download_stopping)
        is SettingsNewsCache.CachingStatus.IsDeleting -> getString(R.string.ui_news_download_deleting)
    }

    return SettingsViewModelItem.ButtonGroup(
            title, items = buttons, description = finalDescription
    )
}

// While news is being downloaded, only the download group of the previous model is refreshed in place
private fun updatedViewModelFromDynamicData(
        previousViewModel: SettingsViewModel?,
        context: Context,
        userProfile: UserProfile,
        isOfflineNewsDownloadEnabled: Boolean,
        newsDownloadingStatus: SettingsNewsCache.CachingStatus,
        cacheSizeInBytes: Long,
): SettingsViewModelResult? {
    // Without a previous model a full build is needed.
    previousViewModel ?: return null

    // A disabled offline download or an inactive status also forces a full rebuild.
    if (!isOfflineNewsDownloadEnabled || newsDownloadingStatus is SettingsNewsCache.CachingStatus.Inactive) return null
    // Finds the group whose first button is a progress row with a cancel button, which exists only
    // if the previous model was built while caching or cancelling. For example, on the first move
    // from inactive to caching the old group starts with a start-download button, so the index is
    // -1 and the whole model is rebuilt.
    val newsCacheItemIndex = previousViewModel.items.indexOfFirst {
        it is SettingsViewModelItem.ButtonGroup && it.items.firstOrNull().let { item -> item is SettingsButtonProgress && item.cancelButton is SettingsButton.CancelNewsDownload }
    }

    return if (newsCacheItemIndex >= 0) {
        // The replacement is written into the previous model's own item list, and that same model
        // is returned as Updated with the one changed index. If downloadNewsItem returns null, the
        // old group stays in place.
        val newItems = previousViewModel.items as MutableList<SettingsViewModelItem>
        val newsItem = context.downloadNewsItem(userProfile, newsDownloadingStatus, cacheSizeInBytes)
        if (newsItem != null) {
            newItems[newsCacheItemIndex] = newsItem
        }
        return SettingsViewModelResult.Updated(previousViewModel, listOf(newsCacheItemIndex))
    } else {
        null
    }
}

internal suspend fun createSettingsViewModel(
        context: Context,
        userProfile: UserProfile,
        loginStateProvider: LoginStateProvider?,
        isOfflineNewsDownloadEnabled: Boolean,
        newsDownloadingStatus: SettingsNewsCache.CachingStatus,
        cacheSizeInBytes: Long,
        previousViewModel: SettingsViewModel?,
): SettingsViewModelResult {
    // Returns early with the in-place refresh whenever it applies.
    updatedViewModelFromDynamicData(previousViewModel, context, userProfile, isOfflineNewsDownloadEnabled, newsDownloadingStatus, cacheSizeInBytes)?.let { return it }

    val itemUiConfig = context.defaultUiConfig(userProfile.settingsViewConfiguration?.displayConfig, userProfile.uiConfiguration)
    // The order of the following calls is the order in which the groups appear on screen; the data
    // storage call suspends while it measures free space.
    val items = mutableListOf<SettingsViewModelItem>()
    purchasesItem(context, userProfile)?.let(items::add)
    signInOrOutItem(context, userProfile, loginStateProvider)?.let(items::add)
    context.downloadNewsItem(userProfile, newsDownloadingStatus, cacheSizeInBytes)?.let(items::add)
    dataStorageToggleItem(context, userProfile, itemUiConfig)?.let(items::add)
    pushNotificationsItem(context, userProfile)?.let(items::add)
    displaySettingsItem(context, userProfile)?.let(items::add)
    context.privacyPolicyConsentItem(userProfile)?.let(items::add)
    context.extraGroups(userProfile, loginStateProvider)?.let(items::addAll)
    alphaBuildItem(context, userProfile)?.let(items::add)
    createAppVersionItem(context)?.let(items::add)

    return SettingsViewModelResult.New(
            SettingsViewModel(
                    items,
                    userProfile.settingsViewConfiguration?.displayConfig?.colors?.background,
                    uiDefaults = itemUiConfig,
            )
    )
}

/**
 * Builds "Version" and the version name, followed by the legal notices text on the next line. Logs
 * and returns null if the package info lookup throws NameNotFoundException.
 */
private fun createAppVersionItem(context: Context) = try {
    val packageInfo = context.packageInfo()
    val buildVersion = packageInfo.versionName
    val text = context.getString(R.string.ui_legal_notices)
    val versionItem = SpannableString("Version $buildVersion\n$text")
    // The underline starts one character before the notices text, covering the newline and the
    // text; for "Version 1.2\nLegal", a length of 17 and a text length of 5 give a span from 11 to
    // 17.
    versionItem.setSpan(UnderlineSpan(), versionItem.length - text.length - 1, versionItem.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    SettingsViewModelItem.AppVersion(versionItem)
} catch (nameNotFoundException: PackageManager.NameNotFoundException) {
    Log.error(nameNotFoundException)
    null
}

/**
 * Privacy policy consent group, present only when the app config has a consent UI config; its
 * title and button label come from that config.
 */
private fun Context.privacyPolicyConsentItem(userProfile: UserProfile): SettingsViewModelItem.ButtonGroup? {
    val consentUIConfig = userProfile.appConfig?.consentUIConfig ?: return null
    return SettingsViewModelItem.ButtonGroup(
            title = consentUIConfig.title,
            items = listOf(
                    SettingsButton.ManagePrivacyPolicyConsent(
                            title = consentUIConfig.changeButtonTitle,
                            uiConfig = buttonUiConfig("privacy_policy_consent", userProfile)
                    )
            ),
            description = null,
    )
}
