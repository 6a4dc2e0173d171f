/*
 * Downloads one news article by its id and parses it as UTF-8 JSON into a NewsArticle.
 * downloadArticle builds the URL, fetches the bytes into memory, hands them to parseArticle, then
 * tags the result with the id.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.withContext

class NewsArticleDownloader(
    private val baseUrl: URL,
    private val urlAsyncFactory: UrlAsyncFactory,
) {
    private suspend fun parseArticle(data: ByteArray?): NewsArticle {
        // A missing body fails the whole download with an exception, so callers never get an empty
        // article.
        if (data == null) throw (Exception("No article data downloaded"))
        val jsonArticle = String(data, Charsets.UTF_8)
        // The JSON parse runs on the CPU context; decoding the bytes to a string happens before
        // the switch.
        return withContext(CoroutineContexts.cpu) {
            NewsFeedParser.singleArticleGson()
                .fromJson(jsonArticle, NewsArticle::class.java)
        }
    }

    suspend fun downloadArticle(articleId: String): NewsArticle {
        // appendPath adds the id as one encoded segment, so a base of .../articles and id 42 gives
        // .../articles/42.
        val url = baseUrl.toAndroidUri()
            .buildUpon()
            .appendPath(articleId)
            .build()
            .toString()
        val urlDownloadResponse = urlAsyncFactory.makeMemory(url)
        val data = urlDownloadResponse.bytes
        val article = parseArticle(data)
        // The requested id is stored on the article, replacing whatever id the parsed JSON
        // carried.
        article.overriddenPublisherId = articleId
        return article
    }
}
