package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import android.net.Uri
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Handles the redirect back to the app after a sign-in or registration in the browser, when it
 * arrives as the launch intent's data:
 * - the OAuth2 redirect (`<scheme>://oauth/login?code=...`) of the login session that the OAuth2
 *   login manager opened: its code is exchanged for tokens;
 * - the redirect of the sign-in or registration page opened from the app config's URLs (the
 *   session type is then stored under "OauthSessionType"): its `token` parameter is the user's
 *   token, and `username` the user name.
 *
 * [onLoginHandled] runs once the redirect is handled, with true when the user is still signed out.
 */
class ExternalUrlLoginHandler(
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
    private val onLoginHandled: (loggedOut: Boolean) -> Unit,
) {
    private var handlingJob: Job? = null

    /**
     * Returns true while a login redirect of [intent] is being handled: the caller then waits for
     * [onLoginHandled]. The redirect is taken off the intent, so a later check of the same intent
     * finds nothing new.
     */
    fun checkLoginIntent(intent: Intent?): Boolean {
        if (handlingJob?.isActive == true) return true
        val uri = intent?.data ?: return false

        val oAuth2Session = TemporaryObjectHolder.INSTANCE.consume<OAuth2LoginSession>("Oauth2Session")
        if (oAuth2Session != null && uri.host == "oauth" && uri.path == "/login") {
            intent.data = null
            TemporaryObjectHolder.INSTANCE.consume<Boolean>("Oauth2LoginInProgress")
            handlingJob = launchWithOuterScope(scope) {
                // The pending login call of the OAuth2 login manager stores the tokens and tells
                // the credential listeners; a redirect without a code fails that call.
                oAuth2Session.handleRedirect(uri)
                onLoginHandled(uri.getQueryParameter("code") == null)
            }
            return true
        }
        // Kept for the redirect that may still come.
        oAuth2Session?.let { TemporaryObjectHolder.INSTANCE.save("Oauth2Session", it) }

        val sessionType = TemporaryObjectHolder.INSTANCE.consume<OauthSessionType>("OauthSessionType") ?: return false
        intent.data = null
        handlingJob = launchWithOuterScope(scope) {
            onLoginHandled(!applyExternalLogin(uri, sessionType))
        }
        return true
    }

    /**
     * Returns whether the redirect signed the user in.
     */
    private fun applyExternalLogin(uri: Uri, sessionType: OauthSessionType): Boolean {
        val token = uri.getQueryParameter("token")
        if (token.isNullOrBlank()) {
            Log.warn("No token in the $sessionType redirect")
            return false
        }
        uri.getQueryParameter("username")?.let { userProfile.userName = it }
        userProfile.setDistfreeToken(token)
        Provider.async?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
        return true
    }
}
