package fi.selbenix.maggio.library.login.authentication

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
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sign-in through the app config's authentication page in the started app: the page opens in the
 * browser, and its redirect back to the app carries the user's token and name, which sign the user
 * in before the library opens again; the entitlements are then refreshed with that token at the
 * entitlements URL (a server on 127.0.0.1), whose answered token is kept.
 */
@RunWith(RobolectricTestRunner::class)
class ExternalUrlLoginTest {
    companion object {
        private fun jwt(payload: String) =
            "h." + Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"

        private val signInToken = jwt("""{"sub":"reader-1"}""")
        private val entitledToken = jwt("""{"sub":"reader-1","ent":["premium"]}""")
        private lateinit var entitlementsServer: RecordingServer

        @BeforeClass
        @JvmStatic
        fun startServers() {
            entitlementsServer = RecordingServer(mapOf("/entitlements" to """{"token": "$entitledToken", "analytics_data": {"Tier": "premium"}}"""))
            ServicesTestApp.start(
                """"authentication_url": "${'$'}{BASE_URL}/login/signin"""",
                """"entitlements_url": "${entitlementsServer.baseUrl}/entitlements"""",
            )
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            ServicesTestApp.stop()
            entitlementsServer.stop()
        }
    }

    @Test
    fun theRedirectTokenSignsTheUserIn() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val userProfile = Provider.static.userProfile
        ServicesTestApp.launchLibrary().use { library ->
            assertNull(userProfile.userName)
            // What the settings page's sign-in button does.
            library.onActivity { Provider.navigationCoordinator.value!!.showModalSignInView(emptyMap()) }
            val browser = ServicesTestApp.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
            // The page gets the analytics context as query parameters.
            assertEquals("${ServicesTestApp.stub.baseUrl()}/login/signin", browser.data!!.buildUpon().clearQuery().build().toString())

            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("fi.selbenix.maggio.library.standalone://login?token=$signInToken&username=reader%40example.com"))
            ActivityScenario.launch<LaunchActivity>(redirect.setClass(app, LaunchActivity::class.java)).use {
                val reopened = ServicesTestApp.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == LibraryActivity::class.java.name } }
                assertEquals("reader@example.com", userProfile.userName)
                // The redirect was taken off the launch, so the library does not open it as a link.
                assertNull(reopened.getStringExtra("universal-link"))
            }
            // The sign-in refreshes the entitlements with the user's token, and the answered token is kept.
            ServicesTestApp.waitUntil { userProfile.distfreeToken == entitledToken }
            assertEquals("Bearer $signInToken", entitlementsServer.requests.single().authorization)
            assertEquals("POST", entitlementsServer.requests.single().method)
        }
    }
}
