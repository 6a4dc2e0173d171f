/*
 * Exercises the privacy consent flow in one Robolectric test against a StubServer whose
 * privacy_policy sets skip_consent_modal_on_launch to false. After LaunchActivity's recorded
 * Intent starts LibraryActivity, the test reads the PrivacyPolicyConsent from Provider.async and
 * waits for a PrivacyPolicyFragment and its WebView. It then calls the WebView's registered
 * JavaScript interface directly with the messages the page would post. It checks that the consent
 * is stored and the fragment is gone, then reaches the page again through the settings tab. The
 * helpers poll the fragment manager and view tree while waitFor advances the paused main looper.
 */
package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.webview.WebViewJavascriptInterface
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.standalone.R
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
import org.robolectric.annotation.Config
import server.StubServer
import java.time.Duration

/**
 * The privacy consent screen: with a consent prompt in the app config and no choice stored, the
 * library opens with the asset pack's consent page over it; the page's choice (sent through the
 * app's JavaScript bridge, as its buttons do) is stored and closes the page; the settings page's
 * privacy button opens the page again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class PrivacyConsentTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Only this flag differs from the UI stub data, so the consent prompt is not skipped
            // at launch.
            stub = StubServer.start(0, UiStubData.create {
                getJSONObject("privacy_policy").put("skip_consent_modal_on_launch", false)
            })
            System.setProperty(LibraryApplication.SERVER_PROPERTY, stub.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = stub.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun consentPageAtLaunchStoresTheChoiceAndReopensFromSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        ActivityScenario.launch(LaunchActivity::class.java).use {
            val started = waitFor { shadowOf(app).nextStartedActivity }
            ActivityScenario.launch<LibraryActivity>(started).use { library ->
                val consent = Provider.async!!.privacyPolicyConsent as PrivacyPolicyConsent
                assertTrue(consent.needsConsentChoice)

                // The page is shown asynchronously after launch, so it and its WebView are awaited
                // one after the other.
                val page = waitFor { privacyPage(library) }
                val webView = waitFor { page.view?.let(::findWebView) }
                // The query is cut off, so only the page's file name is checked.
                assertTrue(shadowOf(webView).lastLoadedUrl!!.substringBefore('?').endsWith("privacy-policy.html"))

                // What the page's Accept button sends.
                val bridge = shadowOf(webView).getJavascriptInterface("RichieAndroidJSI") as WebViewJavascriptInterface
                // Each message carries a method name, a JSON payload and a request id. setConsent
                // is sent before close, so the choice is stored before the page goes away.
                bridge.postMessage("richie.setConsent", """{"payload":{"consent":{"iabTcString":"","iabUsString":"","keys":["richie"]}}}""", "r1")
                bridge.postMessage("richie.close", """{"payload":{}}""", "r2")
                // waitFor needs a non-null value, so true.takeIf turns the "page gone" condition
                // into one.
                waitFor { true.takeIf { privacyPage(library) == null } }

                // The keys list sent above becomes acceptedKeys, and each key in it counts as
                // consented.
                assertFalse(consent.needsConsentChoice)
                assertEquals(listOf("richie"), consent.acceptedKeys)
                assertTrue(consent.hasPrivacyConsentForKey("richie"))

                // Settings → "Change privacy choices" shows the page again.
                library.onActivity { activity ->
                    activity.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!.findViewById<View>(4)!!.performClick()
                }
                // findText needs an exact, shown match, so the button is found only once the
                // settings page has been laid out.
                val settings = waitFor {
                    var button: View? = null
                    library.onActivity { activity -> button = findText(activity.window.decorView, "Change privacy choices") }
                    button
                }
                settings.performClick()
                waitFor { privacyPage(library) }
            }
        }
    }

    /**
     * Searches the activity's top-level fragments for the consent page. It returns null once the
     * page has been closed.
     */
    private fun privacyPage(library: ActivityScenario<LibraryActivity>): Fragment? {
        var page: Fragment? = null
        library.onActivity { activity -> page = activity.supportFragmentManager.fragments.firstOrNull { it is PrivacyPolicyFragment } }
        return page
    }

    /**
     * Searches depth-first through every descendant, shown or not, and returns the first WebView.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * Matches a shown TextView whose whole text equals the given text, not just contains it.
     */
    private fun findText(view: View, text: String): View? =
        if (view.isShown && view is TextView && view.text.toString() == text) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findText(group.getChildAt(it), text) } }

    /**
     * Polls get until it returns a value. Each round advances the main looper 50 ms and sleeps 20
     * ms, for at most 30 s of wall time.
     */
    private fun <T : Any> waitFor(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out in state ${Provider.static.standaloneState.state.value}")
    }
}
