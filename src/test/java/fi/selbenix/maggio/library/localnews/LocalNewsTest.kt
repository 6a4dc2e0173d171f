package fi.selbenix.maggio.library.localnews

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import fi.selbenix.maggio.library.news.NewsRun
import fi.selbenix.maggio.library.standalone.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer

/**
 * The local news tab: with no area picked it shows the asset pack's page telling so; the areas
 * picked in the editor page are downloaded and merged by the tab group's merge function into
 * one list, in the order picked.
 */
@RunWith(RobolectricTestRunner::class)
class LocalNewsTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            stub = NewsRun.startServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = stub.stop()
    }

    @Test
    fun mergesThePickedAreas() {
        NewsRun.launchLibrary().use { library ->
            library.onActivity { NewsRun.selectTab(it, "local") }
            // No area picked yet: the page telling so, and its way to the editor.
            NewsRun.waitFor { var page: WebView? = null; library.onActivity { page = webPage(it) }; page }

            // The editor page, opened from the toolbar, saves the picked areas: south, then north.
            library.onActivity { it.findViewById<Button>(R.id.m_local_news_edit_button)!!.performClick() }
            val editor = NewsRun.waitFor { var page: WebView? = null; library.onActivity { page = webPage(it) }; page }
            val pageInterface = shadowOf(editor).getJavascriptInterface("RichieAndroidPaywallJSI") as LocalNewsEditorJavascriptInterface
            pageInterface.postMessage("""{"name": "save_id_list", "payload": ["local-south", "local-north"]}""")
            // The page's message reaches the main thread before its "Done" link does.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(editor).webViewClient.shouldOverrideUrlLoading(editor, "maggio-callback:///skip-screen")

            val texts = NewsRun.waitFor {
                var shown: List<String>? = null
                library.onActivity { activity ->
                    shown = NewsRun.shownTexts(activity.window.decorView).takeIf { "North district school gets a new library" in it }
                }
                shown
            }
            // The editor page is closed over the merged list.
            library.onActivity { assertEquals(null, webPage(it)) }
            assertEquals(
                listOf("South, North", "South swimming hall reopens after renovation", "North district school gets a new library"),
                texts.filter { it == "South, North" || it.startsWith("South swimming") || it.startsWith("North district") },
            )
        }
    }

    private fun webPage(activity: android.app.Activity): WebView? =
        NewsRun.shownViews(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()
}
