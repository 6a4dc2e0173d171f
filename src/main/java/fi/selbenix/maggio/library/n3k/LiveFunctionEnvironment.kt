/*
 * Gives a FunctionEnvironment a fixed locale and asks the provider for sign-in status on every
 * call.
 */
package fi.selbenix.maggio.library.n3k

import java.util.Locale

public data class LiveFunctionEnvironment(
    val userIsSignedInProvider: UserIsSignedInProvider,
    override val locale: Locale,
) : FunctionEnvironment {
    override fun isSignedIn(): Boolean {
        return userIsSignedInProvider.isSignedIn()
    }
}
