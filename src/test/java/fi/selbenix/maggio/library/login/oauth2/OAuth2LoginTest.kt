/*
 * Runs PKCE sign-in and sign-out through the started app, with a RecordingServer acting as both
 * the authorization and token endpoints. Sign-in is opened the way the settings button opens it,
 * and the authorization URL is read from the VIEW intent the app starts. The app is then handed a
 * redirect carrying code-1, through the activity the package manager resolves for that URI. The
 * token request the app posts is checked against the authorization URL's redirect_uri. The
 * config's username path sends the ID token's name claim to the user name. Sign-out must leave the
 * OAuth2 manager with no access token.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.RecordingServer
import fi.selbenix.maggio.library.ServicesTestApp
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LogOutInteractor
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * OAuth2 sign-in in the started app: signing in opens the authorization page (PKCE) in the
 * browser; the redirect back to the app is exchanged for tokens at the token URL (a server on
 * 127.0.0.1), which signs the user in with the name that the ID token holds. Signing out drops the
 * tokens.
 */
@RunWith(RobolectricTestRunner::class)
class OAuth2LoginTest {
    companion object {
        /**
         * Builds a JWT-shaped string: dummy header and signature around a base64url, unpadded,
         * unwrapped payload, so only the claims carry meaning.
         */
        private fun jwt(payload: String) =
            "h." + Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"

        private lateinit var tokenServer: RecordingServer

        @BeforeClass
        @JvmStatic
        fun startServers() {
            // The token answer's id_token holds name "Reader One", which the config's username
            // rule (token "id", path ["name"]) turns into the user name checked at the end.
            tokenServer = RecordingServer(
                mapOf(
                    "/oauth2/token" to """{"access_token": "access-1", "expires_in": 3600, "refresh_token": "refresh-1",
                        "id_token": "${jwt("""{"sub":"reader-1","name":"Reader One"}""")}"}""",
                )
            )
            // Must run after tokenServer exists, because its baseUrl is interpolated into the
            // OAuth2 config.
            ServicesTestApp.start(
                """"oauth2": {"flow": {"type": "pkce"}, "client_id": "news-app", "scope": "openid profile",
                   "authorization_url": "${tokenServer.baseUrl}/oauth2/authorize",
                   "token_url": "${tokenServer.baseUrl}/oauth2/token",
                   "username": {"token": "id", "path": ["name"]}}""",
            )
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            ServicesTestApp.stop()
            tokenServer.stop()
        }
    }

    @Test
    fun signsInThroughTheBrowserAndOut() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ServicesTestApp.launchLibrary().use { library ->
            val loginState = Provider.async!!.loginStateProvider
            assertFalse(loginState.isUserLoggedIn())

            // What the settings page's sign-in button does.
            library.onActivity { Provider.navigationCoordinator.value!!.showModalSignInView(emptyMap()) }
            val browser = ServicesTestApp.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
            val authorization = browser.data!!
            assertEquals("${tokenServer.baseUrl}/oauth2/authorize", authorization.buildUpon().clearQuery().build().toString())
            assertEquals("news-app", authorization.getQueryParameter("client_id"))
            assertEquals("S256", authorization.getQueryParameter("code_challenge_method"))
            // The test reuses whatever redirect_uri the app asked for rather than assuming one;
            // the token request must repeat the same value.
            val redirectUri = authorization.getQueryParameter("redirect_uri")!!

            // The browser sends the user back to the app with the authorization code.
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("$redirectUri?code=code-1")).addCategory(Intent.CATEGORY_BROWSABLE)
            // Resolving through the package manager checks that the manifest routes a BROWSABLE
            // VIEW of this URI to LaunchActivity. The category matches how a browser sends the
            // link back.
            val handler = app.packageManager.resolveActivity(redirect, 0)!!.activityInfo
            assertEquals(LaunchActivity::class.java.name, handler.name)
            ActivityScenario.launch<LaunchActivity>(redirect.setClassName(app, handler.name)).use {
                // The wait stays inside the scenario, so LaunchActivity is still open while the
                // code is exchanged.
                ServicesTestApp.waitUntil { loginState.isUserLoggedIn() }
            }
            // The form-encoded body is prefixed with "?" and parsed as a URI query, so
            // getQueryParameter decodes each field. single fails unless the token path was hit
            // exactly once.
            val tokenRequest = Uri.parse("?" + tokenServer.requests.single { it.path == "/oauth2/token" }.body)
            assertEquals("authorization_code", tokenRequest.getQueryParameter("grant_type"))
            assertEquals("code-1", tokenRequest.getQueryParameter("code"))
            assertEquals(redirectUri, tokenRequest.getQueryParameter("redirect_uri"))
            // The verifier is generated by the app, so only its presence is checked.
            assertTrue(tokenRequest.getQueryParameter("code_verifier")!!.isNotEmpty())
            assertEquals("access-1", loginState.currentToken())
            assertEquals("Reader One", loginState.userName)

            // What the settings page's sign-out button does.
            library.onActivity { LogOutInteractor().logOut(false) }
            ServicesTestApp.waitUntil { !loginState.isUserLoggedIn() }
            // The tokens are dropped as well, not just the logged-in flag.
            assertNull(Provider.async!!.oauth2LoginManager!!.getCurrentAccessToken())
        }
    }
}
