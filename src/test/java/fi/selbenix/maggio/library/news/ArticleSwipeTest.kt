package fi.selbenix.maggio.library.news

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.core.view.allViews
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Swiping between a front's articles: a tap on the front's second article opens it in the article
 * pager, which holds the articles after it in the front feed's order (the sequence script reads
 * the feed that the article came from), so a swipe shows the third.
 */
@RunWith(RobolectricTestRunner::class)
class ArticleSwipeTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = ArticleApp.startServer()
        @AfterClass @JvmStatic fun stop() = ArticleApp.stopServer()
    }

    @Test
    fun swipingFromTheSecondArticleShowsTheThird() {
        ArticleApp.launchLibrary().use { library ->
            val urls = Provider.static.newsArticleHttpUrlFactory
            library.onActivity { activity ->
                val second = ArticleApp.waitFor {
                    activity.findViewById<View>(R.id.m_n3k_content_view)?.let { NewsRun.shownViews(it).filterIsInstance<NewsImageView>().getOrNull(1) }
                }
                tap(activity.findViewById(R.id.m_n3k_content_view)!!, second)
                val fragment = ArticleApp.waitFor { ArticleApp.articleFragment(activity)?.takeIf { it.view != null } }
                val pager = ArticleApp.waitFor { fragment.requireView().allViews.filterIsInstance<ViewPager>().firstOrNull() }
                // The article on screen: the page whose left edge is the pager's. No frames are
                // drawn here, so the pager's settling scroll moves on as a frame would move it.
                fun shownArticle(): String? {
                    pager.computeScroll()
                    val left = IntArray(2).also { pager.getLocationInWindow(it) }[0]
                    return pager.allViews.filterIsInstance<WebView>()
                        .firstOrNull { IntArray(2).also { at -> it.getLocationInWindow(at) }[0] == left }
                        ?.let { shadowOf(it).lastLoadedUrl }
                }
                assertEquals(urls.articleUrl("demo-market"), ArticleApp.waitFor { shownArticle() })
                ArticleApp.waitFor { pager.adapter!!.count.takeIf { it == 3 } }

                pager.beginFakeDrag()
                pager.fakeDragBy(-pager.width * 0.7f)
                pager.endFakeDrag()
                assertEquals(urls.articleUrl("demo-forest"), ArticleApp.waitFor { shownArticle()?.takeIf { it != urls.articleUrl("demo-market") } })
            }
        }
    }

    /** A finger's press and release on the middle of [target], as the list's touch handler sees it. */
    private fun tap(content: View, target: View) {
        val origin = IntArray(2).also { content.getLocationInWindow(it) }
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val x = (at[0] - origin[0] + target.width / 2).toFloat()
        val y = (at[1] - origin[1] + target.height / 2).toFloat()
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            content.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }
}
