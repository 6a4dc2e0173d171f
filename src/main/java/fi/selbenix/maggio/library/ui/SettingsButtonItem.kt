package fi.selbenix.maggio.library.ui

/**
 * One entry of a settings button group: a button, or a button's job in progress.
 */
sealed interface SettingsButtonItem
