package fi.selbenix.maggio.library.news

import android.view.View
import android.widget.TextView
import androidx.core.view.allViews
import androidx.core.widget.NestedScrollView
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.standalone.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StubServer

/**
 * A banner ad on the news front: the front feed's banner item gets a row of the layout spec's
 * banner layout, and the ad network's view, asked for at the row's width and the item's static
 * height, is shown in it.
 */
@RunWith(RobolectricTestRunner::class)
class FrontBannerAdTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass @JvmStatic fun startServer() { stub = NewsRun.startServer() }
        @AfterClass @JvmStatic fun stopServer() = stub.stop()
    }

    @Test
    fun showsTheBannerInItsRow() {
        NewsRun.launchLibrary().use { library ->
            library.onActivity { activity ->
                NewsRun.waitFor {
                    activity.findViewById<View>(R.id.m_n3k_content_view)?.let { NewsRun.shownViews(it).filterIsInstance<NewsImageView>().firstOrNull() }
                }
                val scroll = activity.findViewById<NestedScrollView>(R.id.m_n3k_content_scroll_view)!!
                val content = activity.findViewById<View>(R.id.m_n3k_content_view)!!
                // The banner follows the front's second article, below the first screen.
                val banner = NewsRun.waitFor {
                    scroll.scrollBy(0, 100)
                    content.allViews.filterIsInstance<BannerAdView>().firstOrNull { it.childCount > 0 && it.isShown }
                }
                val ad = banner.getChildAt(0) as TextView
                assertEquals("Ad", ad.text.toString())
                val density = activity.resources.displayMetrics.density
                assertEquals((50 * density).toInt(), ad.layoutParams.height)
                // As wide as the front's articles.
                assertTrue(ad.layoutParams.width > content.width * 3 / 4)
            }
        }
    }
}
