/*
 * Checks the paywall meter end to end in the running app. The companion starts the article app's
 * server once for the class, with a meter of 3 free articles per 30 days. The test opens one
 * article and finds the overlay web view and the shown texts inside one onActivity block. It then
 * feeds the overlay's ask-permission link to the web view client, as a tap would. It expects the
 * overlay to go, the shared paywall counter to drop from 3 to 2, and the strip to show the new
 * count.
 */
package fi.selbenix.maggio.library.news.paywall

import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.allViews
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.ArticleApp
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The paywall meter in the running app: a metered article opens under the meter overlay (the
 * asset pack's paymeter-overlay.html) with the meter strip; reading it with a free article takes
 * the overlay away and counts the article.
 */
@RunWith(RobolectricTestRunner::class)
class PaywallMeterOverlayTest {
    companion object {
        /**
         * `${'$'}` escapes the dollar sign, so the JSON carries the literal text ${BASE_URL}
         * rather than a Kotlin template. The meter's "other" plural form is the one the assertions
         * expect for both 3 and 2.
         */
        @BeforeClass @JvmStatic fun start() = ArticleApp.startServer(
            JSONObject(
                """{
                "entitlements_url": "${'$'}{BASE_URL}/entitlements/v1",
                "paywall": {
                  "display_config": {"no_news_access_paywall": {"title": "Subscribe", "text": "Subscribe to read."}},
                  "meter": {"free_articles": 3, "period_days": 30,
                    "display_config": {"meter_free_articles_text": {"one": "%d free article left", "other": "%d free articles left"},
                                       "meter_get_access_text": "Subscribe"}}
                }}""",
            ),
        )
        /**
         * Runs once after all tests of the class, so the server outlives each single test.
         */
        @AfterClass @JvmStatic fun stop() = ArticleApp.stopServer()
    }

    @Test
    fun meteredArticleShowsTheMeterOverlayUntilReadWithAFreeArticle() {
        ArticleApp.launchLibrary().use { library ->
            ArticleApp.openArticle("demo-stadium")
            library.onActivity { activity ->
                fun overlay() = activity.window.decorView.allViews.filterIsInstance<WebView>()
                    .firstOrNull { it.id == R.id.m_paywall_overlay_web_view }
                // Re-reads the view tree on every call, so the waits below see views added or
                // removed since the last call.
                fun texts() = activity.window.decorView.allViews.filterIsInstance<TextView>()
                    .filter { it.isShown }.map { it.text.toString() }.toList()

                // The shadow records the last loadDataWithBaseURL call, so this waits until the
                // overlay exists and has been given its HTML.
                val page = ArticleApp.waitFor { overlay()?.let { shadowOf(it).lastLoadDataWithBaseURL } }
                // The page must carry the callback link, because the next step sends exactly that
                // URL to the client.
                assertTrue(page.data.contains("maggio-callback:///ask-permission"))
                // The list of texts is the failure message, so a failing run shows what was on
                // screen.
                assertTrue(texts().toString(), "3 free articles left" in texts())

                // overlay() is looked up again for both arguments. Calling the client directly
                // takes the same path as a tap on the page's link.
                val handled = shadowOf(overlay()).webViewClient.shouldOverrideUrlLoading(overlay(), "maggio-callback:///ask-permission")
                // True means the client took the URL itself instead of letting the WebView load
                // it.
                assertTrue(handled)
                // waitFor ends on a non-null result, so returning null while the overlay is still
                // present waits for its removal.
                ArticleApp.waitFor { if (overlay() == null) true else null }
                // Reading with a free article counts it: 3 free minus 1 read leaves 2.
                assertEquals(2, Provider.async!!.paywall!!.numberOfRemainingFreeArticles)
                // The strip can update after the counter does, so the test waits for the new text
                // instead of reading it once.
                val strip = ArticleApp.waitFor { texts().takeIf { "2 free articles left" in it } }
                assertTrue(strip.isNotEmpty())
            }
        }
    }
}
