package fi.selbenix.maggio.library.ui

import fi.selbenix.common.appconfig.ColorGroup

/**
 * A null backgroundColor is allowed.
 */
internal data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig,
)
