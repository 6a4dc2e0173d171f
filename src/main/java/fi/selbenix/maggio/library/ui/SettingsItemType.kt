package fi.selbenix.maggio.library.ui

/**
 * The kinds of rows in the settings list. A row's view type is its kind's ordinal, and a button
 * group adds its button count to it, so BUTTON_GROUP stays last.
 */
internal enum class SettingsItemType {
    TOGGLE,
    APP_VERSION,
    BUTTON_GROUP,
}
