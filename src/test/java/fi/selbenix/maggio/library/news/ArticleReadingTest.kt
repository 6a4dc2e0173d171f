package fi.selbenix.maggio.library.news

import android.webkit.WebView
import androidx.core.view.allViews
import fi.selbenix.maggio.library.Provider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Reading an article in the running app: opening it shows the article view, whose WebView loads
 * the article page; the page and its files, and the app-wide article assets, come from the
 * stand-in server through NewsNetworking, ArticleAssetsManager and the app's URL interceptor.
 */
@RunWith(RobolectricTestRunner::class)
class ArticleReadingTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = ArticleApp.startServer()
        @AfterClass @JvmStatic fun stop() = ArticleApp.stopServer()
    }

    @Test
    fun opensAnArticleAndServesItsPageAndFiles() {
        ArticleApp.launchLibrary().use { library ->
            ArticleApp.openArticle("demo-harbour")
            val urls = Provider.static.newsArticleHttpUrlFactory
            var webView: WebView? = null
            library.onActivity { activity ->
                val fragment = ArticleApp.waitFor { ArticleApp.articleFragment(activity)?.takeIf { it.view != null } }
                webView = ArticleApp.waitFor {
                    fragment.requireView().allViews.filterIsInstance<WebView>()
                        .firstOrNull { shadowOf(it).lastLoadedUrl == urls.articleUrl("demo-harbour") }
                }
            }
            val page = ArticleApp.intercept(webView!!, urls.articleUrl("demo-harbour"))!!
            assertEquals("text/html", page.first)
            assertTrue(page.second, page.second.contains("<h1>New ferry line opens at the harbour</h1>"))
            val css = ArticleApp.intercept(webView!!, urls.articleBaseUrl("demo-harbour") + "article.css")!!
            assertTrue(css.second.contains("font-family"))
            // The app-wide style that every article page links, from the article asset feed.
            val common = ArticleApp.waitFor {
                ArticleApp.intercept(webView!!, urls.appAsset("css/common.css"))?.takeIf { it.second.contains("font-family") }
            }
            assertEquals("text/css", common.first)
            val photo = ArticleApp.intercept(webView!!, urls.articleBaseUrl("demo-harbour") + "harbour-ferry.png")!!
            assertTrue(photo.second.startsWith("\u0089PNG") || photo.second.substring(1, 4) == "PNG")
        }
    }
}
