/*
 * Starts a stub server on a copy of the sample data and points the app at its base URL through a
 * system property. It then launches LaunchActivity with a section link, takes the intent that the
 * activity starts and launches LibraryActivity with it. Next it checks the selected bottom tab.
 * Finally it asks the app-wide universal link opener about a link from another host. Activities do
 * not start one another under Robolectric, so the started intent is polled and launched by hand.
 */
package fi.selbenix.maggio.library.util

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.UiStubData
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.time.Duration

/**
 * A universal link opens the app where the config's parser script points: a link to a section
 * front, delivered to the launcher, opens the library on the tab group that holds that tab; a link
 * the script does not know is left to the browser.
 */
@RunWith(RobolectricTestRunner::class)
class UniversalLinkTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            stub = StubServer.start(0, UiStubData.create())
            // The property is set before any activity launches, so the app reads the stub's URL
            // and not another server.
            System.setProperty(LibraryApplication.SERVER_PROPERTY, stub.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = stub.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun sectionLinkOpensItsTabAndUnknownLinksAreNotHandled() {
        // Grants the app the internet and network-state permissions before the launcher runs.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/section/latest"))
            .setClass(app, LaunchActivity::class.java)
        ActivityScenario.launch<LaunchActivity>(link).use {
            // Robolectric records started activities instead of running them, so this polls until
            // LaunchActivity has started the library.
            val started = waitFor { shadowOf(app).nextStartedActivity }
            ActivityScenario.launch<LibraryActivity>(started).use { library ->
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                library.onActivity { activity ->
                    val tabBar = activity.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!
                    // The section front "latest" belongs to the editions tab group, so that bottom
                    // item must be selected.
                    assertEquals("editions", tabBar.menu.findItem(tabBar.selectedItemId).title.toString())

                    // The `!!` fails the test if the opener has not been set by the time the
                    // library is shown.
                    val opener = Provider.universalLinkOpener.value!!
                    val other = "https://elsewhere.example/shop"
                    assertEquals(
                        SelectionItemAction.NOT_HANDLED,
                        opener.tryToOpenUniversalLink(other, NavigationSource.UniversalLink(other), null) {},
                    )
                }
            }
        }
    }

    /**
     * Polls `get` for up to 30 seconds. Each round runs the main looper for 50 ms so posted work
     * proceeds, and returns the first non-null value. Between rounds it sleeps 20 ms.
     */
    private fun <T : Any> waitFor(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            Thread.sleep(20)
        }
        // On timeout, the message carries the standalone's current state to show where startup
        // stopped.
        error("timed out in state ${Provider.static.standaloneState.state.value}")
    }
}
