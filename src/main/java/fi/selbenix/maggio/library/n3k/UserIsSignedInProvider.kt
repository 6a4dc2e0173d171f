/*
 * Wraps a sign-in check in a lambda; make yields false whenever the provider is null or reports
 * logged out.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.login.LoginStateProvider

data class UserIsSignedInProvider(private val call: () -> Boolean) {

    fun isSignedIn(): Boolean = call()

    companion object {
        fun make(provider: LoginStateProvider?): UserIsSignedInProvider =
            UserIsSignedInProvider { provider?.isUserLoggedIn() ?: false }
    }
}
