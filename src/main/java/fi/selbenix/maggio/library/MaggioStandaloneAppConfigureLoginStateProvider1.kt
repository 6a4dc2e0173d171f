/*
 * Mirrors login state into analytics: the listener marks the user as signed in on login or an
 * entitlements change, and as signed out on logout.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.LoginStateProvider

class `MaggioStandaloneApp$configureLoginStateProvider$1` : LoginStateProvider.Listener {
    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        when (status) {
            // An entitlements change also counts as signed in, so the flag is set to true again
            // even when it already was.
            LoginStateProvider.LoginState.LOGGED_IN,
            LoginStateProvider.LoginState.ENTITLEMENTS_CHANGED -> LibraryAnalytics.setSignedIn(true)
            LoginStateProvider.LoginState.LOGGED_OUT -> LibraryAnalytics.setSignedIn(false)
        }
    }
}
