package fi.selbenix.maggio.library.news

import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.maggio.library.Provider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The asset pack's pages that the app loads as app assets (the privacy consent page and the
 * paywall page) are served by the app's URL interceptor from the asset pack the app downloaded,
 * and only the pack's own files.
 */
@RunWith(RobolectricTestRunner::class)
class AppAssetPagesTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = ArticleApp.startServer()
        @AfterClass @JvmStatic fun stop() = ArticleApp.stopServer()
    }

    @Test
    fun servesThePrivacyAndPaywallPagesFromTheAssetPack() {
        ArticleApp.launchLibrary().use {
            val urls = Provider.static.newsArticleHttpUrlFactory
            val pages = mapOf(
                urls.appAsset("privacy-policy.html") to "<h1>Your privacy</h1>",
                urls.appAsset("paywall.html", "injectionContext-key/", "purchase") to "<h1>Read everything</h1>",
            )
            for ((url, text) in pages) {
                val response = Provider.static.urlInterceptor.interceptRequest(ArticleApp.request(url))!!
                // A file's answer sets no status of its own (0), which the WebView serves as 200 OK;
                // a page not found answers 404.
                assertEquals(url, 0, response.statusCode)
                val page = response.data.readBytes().decodeToString()
                assertTrue(page, page.contains(text))
            }
            // A name that leads out of the pack (to the pack's manifest beside it) finds nothing.
            val manifest = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl("${ArticleApp.stub.baseUrl()}/assetpacks/default/manifest.json")
            assertEquals(404, Provider.static.urlInterceptor.interceptRequest(ArticleApp.request(urls.appAsset("..%2F$manifest")))!!.statusCode)
        }
    }
}
