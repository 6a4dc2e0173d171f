/*
 * Walks the library UI end to end in one Robolectric test. LaunchActivity starts against a
 * StubServer whose UI data has no paywall, and the Intent it records is relaunched as
 * LibraryActivity. The test then drives the tab bar, the top bar's Compose settings button, the
 * settings page's buttons, the licences screen and a web tab. Work runs both on Robolectric's
 * paused main looper and on real threads, so idle advances the looper and waitFor polls a
 * condition for up to 30 s. Tabs that are not shown stay in the fragment manager as hidden
 * fragments, so the view-tree helpers mostly look only at views that are shown.
 */
package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.io.File
import java.time.Duration

/**
 * The library screen as a user meets it, from the app's start against the stand-in server: one
 * bottom tab per tab group; the top bar's settings button presents the settings page, which its
 * close button closes; tapping the settings tab shows the settings page with the groups the
 * config enables (purchases, account, privacy, extra links, version); its buttons restore purchases
 * (here: a notice that they could not be), open the sign-in page and the licences; a web tab loads its page.
 */
// A tall screen, so the settings page shows all its groups without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class LibraryActivityTest {
    /**
     * The server and the system property are set once per class, before any activity starts, so
     * the app can pick up the server's base URL when it starts.
     */
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Without a paywall, restoring purchases fails at once.
            stub = StubServer.start(0, UiStubData.create { remove("paywall") })
            System.setProperty(LibraryApplication.SERVER_PROPERTY, stub.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = stub.stop()
    }

    /**
     * This rule launches no activity. It only lets the test find and click Compose nodes in the
     * activities ActivityScenario starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun tabsSettingsPageLicencesAndWebTab() {
        // Granted up front, so code that checks these permissions sees them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        ActivityScenario.launch(LaunchActivity::class.java).use {
            // Robolectric records the Intent that LaunchActivity starts instead of starting it.
            // The test launches LibraryActivity with that recorded Intent itself.
            val started = waitFor { shadowOf(app).nextStartedActivity }
            ActivityScenario.launch<LibraryActivity>(started).use { library ->
                idle(1000)
                lateinit var tabBar: BottomNavigationView
                library.onActivity { activity ->
                    tabBar = activity.findViewById(R.id.m_bottom_navigation_bar)!!
                    val titles = (0 until tabBar.menu.size()).map { tabBar.menu.getItem(it).title.toString() }
                    // The bottom bar's titles, in menu order, are the config's tab group names.
                    assertEquals(listOf("news", "editions", "local", "search", "settings"), titles)
                }

                // The top bar's settings button presents the settings page with a close button.
                val settingsButtons = compose.onAllNodesWithContentDescription(app.getString(R.string.ui_top_bar_button_settings))
                // Several nodes may carry the same description. Only the first one laid out with a
                // nonzero width is clicked.
                val shownButton = settingsButtons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.width > 0f }
                settingsButtons[shownButton].performClick()
                // The fragment tagged "settings" can exist before its content is laid out, so the
                // wait also needs "Legal notices" to be shown.
                val presented = waitFor {
                    var page: Fragment? = null
                    library.onActivity { activity -> page = activity.supportFragmentManager.findFragmentByTag("settings") }
                    page?.takeIf { visibleTexts(it).any { text -> "Legal notices" in text } }
                }
                clickText(presented, app.getString(R.string.ui_close_button))
                idle(500)
                // Closing removes the tagged fragment entirely, not just hides it.
                library.onActivity { activity -> assertEquals(null, activity.supportFragmentManager.findFragmentByTag("settings")) }

                // Item views are looked up by menu item id. Id 4 is expected to be the fifth tab,
                // settings, and id 0 the first, news.
                library.onActivity { tabBar.findViewById<View>(4)!!.performClick() }
                val settingsTexts = waitFor {
                    var texts: List<String>? = null
                    library.onActivity { activity ->
                        texts = visibleTexts(shownPage(activity)).takeIf { it.any { text -> "Legal notices" in text } }
                    }
                    texts
                }
                // A mix of string resources and literal texts that come from the UI stub data's
                // config.
                val expected = listOf(
                    app.getString(R.string.ui_purchases_card_title), app.getString(R.string.ui_restore_button_title),
                    "Your account", app.getString(R.string.ui_sign_in_button_title), app.getString(R.string.ui_register_button_title),
                    "Privacy", "Change privacy choices", "Help", "Customer service",
                )
                // The message lists every shown text, so a failure shows what the page held
                // instead.
                assertTrue("settings page shows $settingsTexts", settingsTexts.containsAll(expected))

                // Without a paywall, restoring purchases tells the user it could not be done.
                library.onActivity { activity -> clickText(shownPage(activity), app.getString(R.string.ui_restore_button_title)) }
                idle(500)
                // ShadowToast keeps the last toast's text even after the toast is gone.
                assertEquals(app.getString(R.string.ui_detail_error_restore), ShadowToast.getTextOfLatestToast())

                // Sign in opens the configured sign-in page in the browser (with the analytics parameters).
                library.onActivity { activity -> clickText(shownPage(activity), app.getString(R.string.ui_sign_in_button_title)) }
                // The browser Intent is recorded, not run. The query is cut off, so only the
                // scheme, host and path are compared.
                val signIn = waitFor { shadowOf(app).nextStartedActivity }
                assertEquals(Intent.ACTION_VIEW, signIn.action)
                assertEquals("${stub.baseUrl()}/services/login/signin.html", signIn.dataString!!.substringBefore('?'))

                // The version line opens the licences.
                library.onActivity { activity -> clickText(shownPage(activity), "Legal notices") }
                val licences = waitFor { shadowOf(app).nextStartedActivity }
                // The recorded licences Intent is launched by hand, and the text is checked
                // through the compose rule.
                ActivityScenario.launch<TextDisplayActivity>(licences).use {
                    compose.onNodeWithText("Open source libraries used in this app", substring = true).assertExists()
                }

                // The news group's second tab, a web tab, loads its page (with the analytics parameters).
                library.onActivity { tabBar.findViewById<View>(0)!!.performClick() }
                // Pager index 1 is the news group's second tab. Setting currentItem switches pages
                // without a swipe.
                library.onActivity { activity -> findPager(activity.window.decorView)!!.currentItem = 1 }
                val url = waitFor {
                    var loaded: String? = null
                    library.onActivity { activity ->
                        val webView = findWebView(activity.window.decorView)
                        // lastLoadedUrl stays null until the web view is told to load, so waitFor
                        // keeps polling until then.
                        loaded = webView?.let { shadowOf(it).lastLoadedUrl }
                    }
                    loaded
                }
                assertEquals("${stub.baseUrl()}/ui/web/about.html", url.substringBefore('?'))
            }
        }
    }

    /** The page that the shown tab's swiper shows. */
    private fun shownPage(activity: LibraryActivity): Fragment {
        // single() throws unless exactly one top-level fragment is visible. That tab's last child
        // fragment is taken as the page its swiper shows.
        val tab = (activity as FragmentActivity).supportFragmentManager.fragments.single { !it.isHidden }
        return tab.childFragmentManager.fragments.last()
    }

    /**
     * Texts are collected depth-first in layout order. Any view that is not shown is skipped with
     * all its children, and blank texts are dropped.
     */
    private fun visibleTexts(fragment: Fragment): List<String> {
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (!view.isShown) return
            (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { texts.add(it.toString()) }
            (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { collect(group.getChildAt(it)) } }
        }
        fragment.view?.let(::collect)
        return texts
    }

    /**
     * Clicks the first TextView, depth-first, whose text contains the given text. Unlike
     * visibleTexts, it also descends into views that are not shown. The !! fails the test when
     * nothing matches.
     */
    private fun clickText(fragment: Fragment, text: String) {
        fun find(view: View): View? =
            if (view is TextView && text in view.text.toString()) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(fragment.requireView())!!.performClick()
    }

    /**
     * Returns the first shown ViewPager, depth-first, so a pager in a hidden tab is never picked.
     */
    private fun findPager(view: View): ViewPager? = if (!view.isShown) null else
        view as? ViewPager ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPager(group.getChildAt(it)) } }

    private fun findWebView(view: View): WebView? = if (!view.isShown) null else
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * Moves Robolectric's paused main looper clock ahead and runs whatever falls due within that
     * time.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Returns the first non-null value of get. Between tries it advances the looper 50 ms and
     * sleeps 20 ms of real time.
     */
    private fun <T : Any> waitFor(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            idle(50)
            get()?.let { return it }
            Thread.sleep(20)
        }
        // The app's standalone state is named in the error, so a timeout shows how far startup
        // got.
        error("timed out in state ${Provider.static.standaloneState.state.value}")
    }
}
