/*
 * Settings item that pairs a progress value with its cancel button.
 */
package fi.selbenix.maggio.library.ui

data class SettingsButtonProgress(
    val progress: Int,
    val cancelButton: SettingsButton
) : SettingsButtonItem
