/*
 * Each method writes one named event with no properties to LibraryAnalytics. The names are fixed
 * strings, so changing one changes what the analytics data counts.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Analytics events of the settings page.
 */
internal object SettingsPageAnalyticsHelper {
    fun onUserOpenedSettings() {
        LibraryAnalytics.write(Event.create("Settings: open"))
    }

    fun onUserTouchedLoginButton() {
        LibraryAnalytics.write(Event.create("Settings: sign in tapped"))
    }

    fun onUserTouchedLogoutButton() {
        LibraryAnalytics.write(Event.create("Settings: sign out tapped"))
    }

    fun onPrivacyPolicyConsentButtonTapped() {
        LibraryAnalytics.write(Event.create("Settings: privacy policy consent tapped"))
    }
}
