/*
 * Opens an article with two photos and finds its web view by the URL that the app's own URL
 * factory builds. It then hands the client the link URL of the second photo, resolved against the
 * article's base URL, as a tap would. A second onActivity block finds the gallery fragment and
 * checks its position counter and caption. It then waits for the photo's image to be loaded.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.allViews
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.ArticleApp
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The photo gallery in the running app: tapping a photo of an article opens the article's
 * gallery at that photo, with its caption and the photo loaded from the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoGalleryTest {
    companion object {
        /**
         * Default configuration; unlike the paywall test, no JSON is passed.
         */
        @BeforeClass @JvmStatic fun start() = ArticleApp.startServer()
        @AfterClass @JvmStatic fun stop() = ArticleApp.stopServer()
    }

    @Test
    fun tappingAPhotoOpensTheGalleryAtIt() {
        // use closes the activity scenario when the block ends, even on a failed assertion.
        ArticleApp.launchLibrary().use { library ->
            ArticleApp.openArticle("demo-harbour")
            // The same factory the app uses, so the expected URLs match the ones the app loads.
            val urls = Provider.static.newsArticleHttpUrlFactory
            library.onActivity { activity ->
                val webView = ArticleApp.waitFor {
                    // Other WebViews may be in the tree, so the article's view is picked by its
                    // last loaded URL.
                    activity.window.decorView.allViews.filterIsInstance<WebView>()
                        .firstOrNull { shadowOf(it).lastLoadedUrl == urls.articleUrl("demo-harbour") }
                }
                // The page's <a href="harbour-pier.png"> around the second photo.
                val handled = shadowOf(webView).webViewClient
                    .shouldOverrideUrlLoading(webView, urls.articleBaseUrl("demo-harbour") + "harbour-pier.png")
                // The client must take the photo link itself; otherwise the WebView would just
                // load the image file.
                assertTrue(handled)
            }
            // A separate onActivity block, so the view tree is read after the gallery has been
            // added.
            library.onActivity { activity ->
                val gallery = ArticleApp.waitFor {
                    // Waits until the fragment exists and has created its view.
                    activity.supportFragmentManager.fragments.filterIsInstance<PhotoGalleryFragment>().firstOrNull()?.view
                }
                val texts = gallery.allViews.filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()
                // The tapped photo is the second of two, so the counter reads "2 / 2".
                assertTrue(texts.toString(), "2 / 2" in texts)
                assertTrue(texts.toString(), "Passengers will board from the renovated pier." in texts)
                // The image arrives asynchronously over HTTP, so this waits until a shown
                // ImageView has a drawable.
                val photo = ArticleApp.waitFor {
                    gallery.allViews.filterIsInstance<ImageView>().firstOrNull { it.isShown && it.drawable != null }
                }
                assertNotNull(photo.drawable)
            }
        }
    }
}
