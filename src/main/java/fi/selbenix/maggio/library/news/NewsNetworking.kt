/*
 * Loads article JSON and article assets. It checks a short-lived memory cache first, then the
 * optional disk cache, then the network through the injected connection provider. Article text may
 * be rewritten by the feed transformer. Gson then turns it into an article, and the same text is
 * also parsed into a raw map of its non-null fields. articleFeedArticle wraps fetchArticle in a
 * cached Single shared per URL, while fetchArticleHtml and the asset methods return
 * NewsNetworkingResult values. Separate locks guard the memory cache and the in-flight Single map.
 */
package fi.selbenix.maggio.library.news

import android.os.SystemClock
import android.webkit.MimeTypeMap
import androidx.annotation.WorkerThread
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.NewsNetworkingResult.ContentError
import fi.selbenix.maggio.library.news.NewsNetworkingResult.DownloadError
import fi.selbenix.maggio.library.news.NewsNetworkingResult.HttpError
import fi.selbenix.maggio.library.news.NewsNetworkingResult.Ok
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.seconds
import org.chromium.net.CronetEngine
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Copies until read returns -1. Both streams are flushed or closed even when a read or write
 * throws, and the exception is then rethrown.
 */
@Suppress("NestedBlockDepth")
internal fun download(input: InputStream, output: OutputStream) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    try {
        while (true) {
            val bytesRead = input.read(buffer)
            if (bytesRead != -1) {
                output.write(buffer, 0, bytesRead)
            } else {
                break
            }
        }
    } catch (ex: Exception) {
        throw ex
    } finally {
        output.flush()
        output.close()
        input.close()
    }
}

/**
 * Converts each element recursively. JSON nulls stay as null entries here, unlike object fields,
 * where they are dropped.
 */
private fun parseArticleArray(array: JSONArray): List<Any?> =
    (0 until array.length())
        .map { index -> array[index] }
        .map(::parseArticleValue)

/**
 * Only a top-level object is accepted; any other top-level value is logged and gives an empty map.
 * Malformed text makes nextValue throw, and that exception is not caught here.
 */
internal fun parseArticleFields(json: String): Map<String, Any?> {
    val tokener = JSONTokener(json)
    val jsonObject = tokener.nextValue() as? JSONObject

    return when (jsonObject) {
        null -> {
            Log.error("Failed to parse article value")
            mapOf()
        }

        else -> parseArticleObject(jsonObject)
    }
}

/**
 * Fields whose value is JSON null are left out, so a null field looks the same as an absent one.
 * Example: {"a":1,"b":null,"c":{"d":null}} gives {a=1, c={}}.
 */
private fun parseArticleObject(obj: JSONObject): Map<String, Any?> =
    obj.keys().asSequence().fold(mutableMapOf()) { acc, key ->
        val value = parseArticleValue(obj[key])
        if (value != null) {
            acc[key] = value
        }
        acc
    }

@SuppressWarnings("ReturnCount")
private fun parseArticleValue(value: Any): Any? =
    when (value) {
        JSONObject.NULL,
        -> null

        is JSONObject -> parseArticleObject(value)
        is JSONArray -> parseArticleArray(value)
        else -> value
    }

class NewsNetworking(private val connectionProvider: NewsNetworkingConnectionProvider, private val feedTransformer: FeedTransformer?, private val remoteArticlesDownloadBaseURL: URL, private val newsCache: NewsCache?, private val scaledUrlProvider: (String) -> String) {

    // Article downloader

    private val articleCache = ArticleCache()
    /**
     * Guards articleCache, including the stale-entry eviction that findCached runs.
     */
    private val articleCacheLock = ReentrantLock()
    /**
     * Holds in-flight Singles keyed by the full article URL; an entry is removed once its Single
     * terminates.
     */
    private val singleCache = mutableMapOf<String, Single<NewsNetworkingArticleData>>()
    private val singleCacheLock = ReentrantLock()

    fun articleFeedArticle(identification: NewsArticleIdentification): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(identification.publisherId)
    }

    fun articleFeedArticle(article: NewsArticle): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(article.publisherId)
    }

    /**
     * Concurrent calls for the same article share one in-flight Single, because the map is keyed
     * by the resolved URL and the Single is cached. The lock covers both the lookup and the insert,
     * so two callers cannot start two downloads, and they get the article in the order they asked.
     */
    fun articleFeedArticle(identifier: String): Single<NewsNetworkingArticleData> {
        // The URL is resolved inside the lock as well. Work runs on the computation scheduler and
        // results arrive on the UI scheduler. cache() replays the result to every subscriber of
        // the shared Single.
        singleCacheLock.withLock {
            val urlString = urlForArticle(identifier)
            return singleCache.getOrPut(urlString) {
                // The cached single is dropped once it finishes, so a later call starts a new download.
                Singles.fromClosure { handleResult, handleError ->
                    fetchArticle(identifier)?.also(handleResult) ?: handleError(Exception("Article $identifier not found at $urlString"))
                }.doOnEvent { _, _ ->
                    singleCacheLock.withLock {
                        // Takes the same lock. Being reentrant, it also works on a thread that
                        // already holds it.
                        singleCache.remove(urlString)
                    }
                }.subscribeOn(Schedulers.computation()).observeOn(UiScheduler.INSTANCE.scheduler).cache()
            }
        }
    }

    /**
     * Returns null for an HTTP status of 300 or above, or for any exception, which is logged. A
     * disk read or parse failure is swallowed by runCatching and falls through to the download.
     * Only downloaded articles are stored in the memory cache; disk hits are not.
     */
    @WorkerThread
    fun fetchArticle(articleKey: String): NewsNetworkingArticleData? {
        // Check memory cache
        findCached(articleKey)?.also { return it }

        // Check disk cache
        val articleData = newsCache?.let { cache ->
            runBlockingWithOuterScope {
                runCatching {
                    val cachedArticle = cache.readArticle(NewsArticleIdentification(articleKey))
                    cachedArticle?.let { parseArticle(it.data) }
                }.getOrNull()
            }
        }
        if (articleData != null) {
            return articleData
        }

        // Download
        return try {
            val connection = connectionFromArticle(articleKey)
            if (connection.responseCode >= 300) {
                connection.disconnect()
                return null
            }

            val articleData = downloadArticle(connection.inputStream)
            // Stored under the parsed article's publisherId, not articleKey, so a later lookup by
            // articleKey hits only when the two match.
            cache(articleData)
            articleData
        } catch (exception: Exception) {
            Log.error(exception)
            null
        }
    }

    private fun downloadArticle(inputStream: InputStream): NewsNetworkingArticleData {
        val data = ByteArrayOutputStream().also { download(inputStream, it) }.toByteArray()
        return parseArticle(data)
    }

    private fun cache(articleData: NewsNetworkingArticleData) {
        articleCacheLock.withLock {
            articleCache.store(
                ArticleCache.CacheKey(articleData.article.publisherId),
                ArticleCache.CachedArticle(SystemClock.uptimeMillis(), articleData)
            )
            // Runs after every store, with a limit of 100.
            articleCache.limitSize(MAX_ARTICLE_CACHE_SIZE)
        }
    }

    // Asset downloader

    @WorkerThread
    fun fetchArticleAsset(articleId: String, assetId: String): NewsNetworkingResult {
        // Resolves the article, then hands it to the NewsArticleFeedArticle overload, which looks
        // the asset up by name.
        return fetchArticleContent(articleId) { fetchArticleAsset(it.article, assetId) }
    }

    @WorkerThread
    fun fetchArticleHtml(articleId: String): NewsNetworkingResult {
        // An article without an HTML document gives ContentError. Otherwise its string is encoded
        // as UTF-8 and served as text/html.
        return fetchArticleContent(articleId) {
            val htmlDocument = it.article.contentHTMLDocument ?: return@fetchArticleContent NewsNetworkingResult.ContentError
            Ok(ByteArrayInputStream(htmlDocument.toByteArray()), "text/html")
        }
    }

    /**
     * Uses the same lookup order as fetchArticle but returns typed results: HttpError with the
     * status, or DownloadError with the caught exception. Articles downloaded here are not put in
     * the memory cache.
     */
    @WorkerThread
    private fun fetchArticleContent(articleId: String, process: (NewsNetworkingArticleData) -> NewsNetworkingResult): NewsNetworkingResult {
        // Check memory cache
        findCached(articleId)?.also {
            return process(it)
        }

        // Check disk cache
        val articleData = newsCache?.let { cache ->
            runBlockingWithOuterScope {
                runCatching {
                    val cachedArticle = cache.readArticle(NewsArticleIdentification(articleId))
                    cachedArticle?.let { parseArticle(it.data) }
                }.getOrNull()
            }
        }
        if (articleData != null) {
            return process(articleData)
        }

        // Download
        return try {
            val connection = connectionFromArticle(articleId)
            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                return NewsNetworkingResult.HttpError(responseCode)
            }

            process(downloadArticle(connection.inputStream))
        } catch (exception: Exception) {
            Log.error(exception)
            NewsNetworkingResult.DownloadError(exception)
        }
    }

    private fun connectionFromArticle(identifier: String): HttpURLConnection {
        return connectionFromUrl(URL(urlForArticle(identifier)))
    }

    /**
     * @param[identifier] This needs to be URL escaped properly.
     */
    private fun urlForArticle(identifier: String): String {
        // appendEncodedPath inserts the identifier unchanged, which is why it must already be
        // escaped. Example: base path /articles and identifier a%2Fb give /articles/a%2Fb.
        return remoteArticlesDownloadBaseURL.toAndroidUri().buildUpon().appendEncodedPath(identifier).build().toString()
    }

    /**
     * Each lookup first evicts entries stored more than 10 seconds earlier by uptime, so an
     * article cached 11 seconds ago is a miss and is loaded again.
     */
    private fun findCached(articleId: String): NewsNetworkingArticleData? {
        return articleCacheLock.withLock {
            articleCache.removeArticlesOlderThan(MAX_ARTICLE_CACHE_ARTICLE_AGE, SystemClock.uptimeMillis())
            articleCache.article(ArticleCache.CacheKey(articleId))?.article
        }
    }

    @WorkerThread
    fun fetchAsset(urlString: String): NewsNetworkingResult {
        val url = URL(urlString)
        // The MIME type is derived from the URL string itself.
        return fetchAsset(url, LocalAssetUrlInterceptorKt.mimeType(urlString, mimeTypeMap))
    }

    @WorkerThread
    fun fetchArticleAsset(article: NewsArticleFeedArticle, name: String): NewsNetworkingResult {
        return try {
            // check for file download
            val attachment = article.assets?.firstOrNull { it.localName == name }
            if (attachment != null) {
                return fetchAsset(URL(attachment.url), LocalAssetUrlInterceptorKt.mimeType(name, mimeTypeMap))
            }

            // check for photo
            val photo = article.photoGalleries?.flatten()?.firstOrNull { it.localName == name }
            if (photo != null) {
                // Photos that can scale are fetched from the URL built by scaledUrlProvider.
                val url = URL(if (photo.canScale) scaledUrlProvider(photo.url) else photo.url)
                return fetchAsset(url, LocalAssetUrlInterceptorKt.mimeType(name, mimeTypeMap))
            }

            ContentError
        } catch (exception: Exception) {
            Log.error(exception)
            DownloadError(exception)
        }
    }

    @WorkerThread
    private fun fetchAsset(url: URL, mimeType: String): NewsNetworkingResult {
        val cachedAsset = newsCache?.let { cache ->
            runBlockingWithOuterScope {
                runCatching { cache.asset(url) }.getOrNull()
            }
        }
        if (cachedAsset != null) {
            return Ok(ByteArrayInputStream(cachedAsset.data), mimeType)
        }

        return try {
            val connection = connectionFromUrl(url)
            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                return HttpError(responseCode)
            }

            val data = ByteArrayOutputStream()
            download(connection.inputStream, data)
            Ok(ByteArrayInputStream(data.toByteArray()), mimeType)
        } catch (exception: Exception) {
            Log.error(exception)
            DownloadError(exception)
        }
    }

    private val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * useCaches is set before connect, and connect runs here so callers can read responseCode
     * straight away. Every caller makes this call inside a try, so a failed cast or connect
     * becomes a logged error result.
     */
    private fun connectionFromUrl(url: URL): HttpURLConnection {
        return (connectionProvider.openConnection(url) as HttpURLConnection)
            .also {
                it.useCaches = true
            }.also {
                it.connect()
            }
    }

    /**
     * The bytes are decoded as UTF-8, and a null transformer result keeps the original text. The
     * returned data holds the original bytes, while both the article and rawValues come from the
     * transformed text.
     */
    internal fun parseArticle(data: ByteArray): NewsNetworkingArticleData {
        var feed = String(data, StandardCharsets.UTF_8)

        // Transform feed if there is a transformer
        val transformed = feedTransformer?.transformArticle(feed)
        if (transformed != null) {
            feed = transformed
        }

        return NewsNetworkingArticleData(NewsFeedParser.singleArticleGson().fromJson(feed, NewsArticleFeedArticle::class.java).apply { rawValues = parseArticleFields(feed) }, data)
    }

    /**
     * Adapts a CronetEngine to the connection provider interface.
     */
    class CronetConnectionProvider(private val cronetEngine: CronetEngine) : NewsNetworkingConnectionProvider {
        override fun openConnection(url: URL): URLConnection {
            return cronetEngine.openConnection(url)
        }
    }

    companion object {
        private val MAX_ARTICLE_CACHE_SIZE = 100
        /**
         * 10 seconds, which is 10000 ms of uptime.
         */
        private val MAX_ARTICLE_CACHE_ARTICLE_AGE = 10.seconds.inWholeMilliseconds
    }
}
