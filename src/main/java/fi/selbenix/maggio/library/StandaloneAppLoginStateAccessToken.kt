/*
 * Suspending callable that delegates directly to the OAuth2 login manager's accessToken call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager

internal class StandaloneAppLoginStateAccessToken(private val loginManager: OAuth2LoginManager) {
    suspend operator fun invoke() = loginManager.accessToken()
}
