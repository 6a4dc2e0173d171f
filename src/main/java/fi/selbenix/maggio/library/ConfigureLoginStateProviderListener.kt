/*
 * Maps each login state change onto LibraryAnalytics' signed-in flag, holding no state of its own.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.LoginStateProvider

public class ConfigureLoginStateProviderListener() : LoginStateProvider.Listener {
    /**
     * The flag is set on every call, even when the state repeats.
     */
    public override fun onUserLoggedInStatusChanged(loginState: LoginStateProvider.LoginState) {
        // ENTITLEMENTS_CHANGED is recorded as signed in, like LOGGED_IN; only LOGGED_OUT clears
        // the signed-in flag.
        when (loginState) {
            LoginStateProvider.LoginState.LOGGED_IN -> LibraryAnalytics.setSignedIn(true)
            LoginStateProvider.LoginState.LOGGED_OUT -> LibraryAnalytics.setSignedIn(false)
            LoginStateProvider.LoginState.ENTITLEMENTS_CHANGED -> LibraryAnalytics.setSignedIn(true)
        }
    }
}
