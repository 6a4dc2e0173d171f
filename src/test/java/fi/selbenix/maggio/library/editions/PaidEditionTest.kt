package fi.selbenix.maggio.library.editions

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ServicesTestApp
import fi.selbenix.maggio.library.editions.EditionsTestApp.WEEKLY_1
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A paid edition in the started app: a user signed in through the stand-in's OAuth2 (PKCE), with
 * no entitlements, taps the cover of the weekly (not free in the catalog) in the latest editions.
 * The server refuses its download info, so nothing is downloaded and the paywall page opens for
 * that edition.
 */
@RunWith(RobolectricTestRunner::class)
class PaidEditionTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = ServicesTestApp.start(
            """"oauth2": {"flow": {"type": "pkce"}, "client_id": "news-app", "scope": "openid profile",
               "authorization_url": "${'$'}{BASE_URL}/oauth2/authorize", "token_url": "${'$'}{BASE_URL}/oauth2/token",
               "username": {"token": "id", "path": ["name"]}}""",
        )

        @AfterClass @JvmStatic fun stopServer() = ServicesTestApp.stop()
    }

    @Test
    fun tappingThePaidWeeklyOpensThePaywallAndDownloadsNothing() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ServicesTestApp.launchLibrary().use { library ->
            // Sign in: the browser's part (the authorization page sends the user back with a code)
            // is an HTTP request here.
            library.onActivity { Provider.navigationCoordinator.value!!.showModalSignInView(emptyMap()) }
            val browser = ServicesTestApp.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
            val authorization = URL(browser.dataString).openConnection() as HttpURLConnection
            authorization.instanceFollowRedirects = false
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(authorization.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE)
            ActivityScenario.launch<LaunchActivity>(redirect.setClass(app, LaunchActivity::class.java)).use {
                ServicesTestApp.waitUntil { Provider.async!!.loginStateProvider.isUserLoggedIn() }
            }

            // The editions tab opens on the latest editions; the weekly's cover is tapped.
            library.onActivity { it.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)!!.findViewById<View>(1)!!.performClick() }
            val title = ServicesTestApp.waitFor { shown(library) { it is TextView && it.text.toString() == "Weekly 5/2026" } }
            library.onActivity { generateSequence(title) { it.parent as? View }.first { it.isClickable }.performClick() }

            val paywall = ServicesTestApp.waitFor { shown(library) { it is WebView && shadowOf(it).lastLoadedUrl?.endsWith("/paywall.html") == true } }
            val key = shadowOf(paywall as WebView).lastLoadedUrl.substringAfter("injectionContext-").substringBefore('/')
            assertEquals(WEEKLY_1, (InjectionContextProvider.contexts[key] as PurchaseFlowViewPresenter.InjectionContextEdition).edition?.id)

            val standalone = Provider.editionsStandalone.get()!!
            ServicesTestApp.waitUntil { standalone.downloadCoordinator.activeDownloads.isEmpty() }
            assertFalse(standalone.editions.downloadedEditionsProvider.isEditionDownloaded(WEEKLY_1))
            assertFalse(DataStorage.issueDownloadDir(app, StorageOption.INTERNAL, WEEKLY_1.toString())!!.exists())
        }
    }

    /** The first shown view of the library screen that [match] takes. */
    private fun shown(library: ActivityScenario<LibraryActivity>, match: (View) -> Boolean): View? {
        fun find(view: View): View? = if (!view.isShown) null else view.takeIf(match)
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var found: View? = null
        library.onActivity { found = find(it.window.decorView) }
        return found
    }
}
