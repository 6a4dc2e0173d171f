package fi.selbenix.maggio.library.news

import android.os.Looper
import androidx.core.view.drawToBitmap
import androidx.core.widget.NestedScrollView
import fi.selbenix.maggio.library.standalone.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.StubServer
import java.time.Duration

/**
 * The news front, the first tab of the app started against the stand-in server: the tab's feed
 * (data/news/feeds/front.json) is downloaded, laid out with the asset pack's news layouts and
 * shown as one article a row, with its image, kicker, title and summary.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsFrontTest {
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
    fun showsTheFrontFeed() {
        NewsRun.launchLibrary().use { library ->
            val content = NewsRun.waitFor {
                var shown: android.view.View? = null
                library.onActivity { activity ->
                    shown = activity.findViewById<android.view.View>(R.id.m_n3k_content_view)
                        ?.takeIf { view -> NewsRun.shownViews(view).any { it is NewsImageView && it.imageView.drawable != null } }
                }
                shown
            }
            // The rows that fit on the screen: the feed's first articles, in the feed's order.
            val texts = NewsRun.shownTexts(content)
            assertEquals(
                listOf(
                    "City", "New ferry line opens at the harbour", "The first crossing leaves at seven on Monday morning.",
                    "Culture", "Winter market returns to the square", "Forty stalls, hot drinks and a skating rink until Sunday.",
                ),
                texts.take(6),
            )
            // The first image is the feed's harbour picture from the stand-in server, cropped to its box.
            val image = NewsRun.shownViews(content).filterIsInstance<NewsImageView>().first()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the fade-in
            val bitmap = image.imageView.drawToBitmap()
            val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
            val expected = 0x4F83CC
            for (shift in listOf(16, 8, 0)) {
                assertEquals(((expected shr shift) and 0xFF).toDouble(), ((pixel shr shift) and 0xFF).toDouble(), 8.0)
            }
            assertTrue(image.width > content.width * 3 / 4)
        }
    }

    // A screen tall enough for several rows at once, so that rows stay in sight over several steps.
    @Test
    @Config(qualifiers = "h640dp")
    fun postsEachArticlesImpressionBeaconOnceAsTheFrontIsScrolled() {
        synchronized(stub.impressionBeacons) { stub.impressionBeacons.clear() }
        NewsRun.launchLibrary().use { library ->
            val scrollView = NewsRun.waitFor {
                var shown: NestedScrollView? = null
                library.onActivity { activity ->
                    shown = activity.findViewById<NestedScrollView>(R.id.m_n3k_content_scroll_view)?.takeIf { it.canScrollVertically(1) }
                }
                shown
            }
            // A small step at a time, each held past the 300 ms in which the visible rows settle.
            repeat(40) {
                library.onActivity { scrollView.scrollBy(0, scrollView.height / 5) }
                val until = System.currentTimeMillis() + 500
                while (System.currentTimeMillis() < until) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                    Thread.sleep(20)
                }
            }
            val expected = listOf("demo-forest", "demo-harbour", "demo-market", "demo-stadium").map { "/news/beacons/$it" }
            NewsRun.waitFor { synchronized(stub.impressionBeacons) { stub.impressionBeacons.size >= expected.size }.takeIf { it } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(expected, synchronized(stub.impressionBeacons) { stub.impressionBeacons.sorted() })
        }
    }
}
