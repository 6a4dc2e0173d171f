/*
 * Supplies the OAuth2 token that edition downloads use, choosing the access token or the ID token
 * by the configured setting and asking the login manager for it. Fetching reports through a
 * callback run from the block started on the given scope, while hasToken answers directly. Both
 * paths log failures and fall back to null or false instead of letting exceptions escape.
 */
package fi.selbenix.maggio.library.login.oauth2

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.io.model.OAuth2Config
import kotlinx.coroutines.CoroutineScope

class OAuth2TokenProvider(
    private val editionsDownloadToken: OAuth2Config.EditionsDownloadToken,
    private val loginManager: OAuth2LoginManager,
    private val scope: CoroutineScope
) : TokenProvider {
    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        // The result reaches callers only through completion, since token() returns nothing;
        // reason and trigger play no part in choosing the token.
        launchWithOuterScope(scope) {
            try {
                val token = when (editionsDownloadToken) {
                    OAuth2Config.EditionsDownloadToken.ACCESS -> loginManager.accessToken()
                    OAuth2Config.EditionsDownloadToken.ID -> loginManager.idToken()
                }
                completion(token)
            } catch (e: Exception) {
                // Any exception from the login manager is logged and reported to the caller as a
                // null token rather than propagated.
                Log.warn("Error fetching $editionsDownloadToken: $e")
                completion(null)
            }
        }
    }

    /**
     * Checks presence only through the manager's has* calls without fetching a token; an exception
     * counts as no token.
     */
    override val hasToken: Boolean
        get() = try {
            when (editionsDownloadToken) {
                OAuth2Config.EditionsDownloadToken.ACCESS -> loginManager.hasAccessToken()
                OAuth2Config.EditionsDownloadToken.ID -> loginManager.hasIdToken()
            }
        } catch (e: Exception) {
            Log.warn("Error checking existence of $editionsDownloadToken: $e")
            false
        }
}
