/*
 * Picks the status bar style for dark or light mode and turns it into a light-status-bar flag.
 */
package fi.selbenix.maggio.library.ui.config

public data class StatusBarStyles(
    val dark: StatusBarStyle = StatusBarStyle.Default,
    val light: StatusBarStyle = StatusBarStyle.Default,
) {
    public fun isAppearanceLightStatusBars(darkMode: Boolean): Boolean? =
        when (if (darkMode) dark else light) {
            StatusBarStyle.LightAppearance -> true
            StatusBarStyle.DarkAppearance -> false
            // Null means no override.
            StatusBarStyle.Default -> null
        }
}
