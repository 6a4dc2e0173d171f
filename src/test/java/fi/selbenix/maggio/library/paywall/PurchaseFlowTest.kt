package fi.selbenix.maggio.library.paywall

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.RecordingServer
import fi.selbenix.maggio.library.ServicesTestApp
import fi.selbenix.maggio.library.standalone.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The purchase flow in the started app: the paywall page of the asset pack opens on its purchase
 * page; with the store answering unpaid, buying starts nothing and restoring tells the user that it
 * failed; the page's own close link closes it.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseFlowTest {
    companion object {
        private lateinit var entitlementsServer: RecordingServer

        @BeforeClass
        @JvmStatic
        fun startServers() {
            entitlementsServer = RecordingServer(emptyMap())
            ServicesTestApp.start(
                """"entitlements_url": "${entitlementsServer.baseUrl}/entitlements"""",
                """"paywall": {"display_config": {"no_news_access_paywall": {}},
                   "meter": {"free_articles": 3, "period_days": 30},
                   "iap_products": {"subscription_products": [{"identifier": "monthly"}]}}""",
                files = mapOf("assetpacks/default/paywall.html" to "<html><body>Subscribe</body></html>"),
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
    fun theStoreAnswersUnpaid() {
        ServicesTestApp.launchLibrary().use { library ->
            // What a purchase-flow link does.
            library.onActivity { Provider.navigationCoordinator.value!!.showIapPaywallView(emptyMap()) }
            ServicesTestApp.idle()
            lateinit var webView: WebView
            library.onActivity { activity -> webView = findWebView(activity.window.decorView)!! }
            assertTrue(shadowOf(webView).lastLoadedUrl, shadowOf(webView).lastLoadedUrl.endsWith("paywall.html#purchase"))
            val page = shadowOf(webView).getJavascriptInterface("RichieAndroidPaywallJSI") as PaywallJavascriptInterface

            // No product details came from the store, so buying starts nothing.
            page.postMessage("""{"name":"purchase_iap","payload":"monthly"}""")
            page.postMessage("""{"name":"restore_purchases"}""")
            val failed = webView.context.getString(R.string.ui_detail_error_restore)
            ServicesTestApp.waitUntil { ShadowToast.getTextOfLatestToast() == failed }
            assertTrue(entitlementsServer.requests.isEmpty())

            // The page's own close link closes it.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "maggio-callback://paywall/skip-screen")
            ServicesTestApp.waitUntil { webView.parent == null }
            library.onActivity { activity -> assertNull(findWebView(activity.window.decorView)) }
        }
    }

    /** The purchase flow's web view (not a web tab's). */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view.takeIf { shadowOf(it).lastLoadedUrl?.contains("paywall.html") == true }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
