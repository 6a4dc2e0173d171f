/*
 * Runs ManualNewsOfflinePrecacher against a JDK HttpServer on the loopback address instead of the
 * app's server. Article JSON is served under /articles/<id>, and each article names one CSS file
 * under /files/. The feed lookup and the section list are lambdas that give the precacher one
 * ServedFeed holding two ids. The test collects the precacher's progress flow twice on an IO scope
 * while it idles the main looper, then checks the last progress value, the requests the server saw
 * and what NewsCache holds; the second run must fetch nothing.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingConnectionProvider
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The manual offline download (settings' "Download articles"): ManualNewsOfflinePrecacher keeps
 * every article of the configured sections, with their files, in the NewsCache.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineCacheTest {

    @Test
    fun makesASectionAvailableOffline() {
        // Every article id the server was asked for, appended on the server's handler thread under
        // the list's lock.
        val articleRequests = mutableListOf<String>()
        // Port 0 lets the OS choose a free port, so base is built from the port actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                path.startsWith("/articles/") -> {
                    // The id is the rest of the path, so "/articles/c1" gives "c1". Its last
                    // character fills the final digit of the JSON id, which gives c1 and c2
                    // different ids.
                    val id = path.removePrefix("/articles/")
                    synchronized(articleRequests) { articleRequests += id }
                    """{"id": "00000000-0000-0000-0000-00000000000${id.last()}", "publisher_id": "$id", "title": "Article $id",
                        "content_html_document": "<p>$id</p>",
                        "assets": [{"remote_url": "$base/files/$id.css", "local_name": "$id.css"}]}"""
                }
                path.startsWith("/files/") -> "p { /* ${path.removePrefix("/files/")} */ }"
                else -> null
            }?.toByteArray()
            // Any other path gets a 404 with length -1, which HttpServer takes as a response with
            // no body.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val cache = NewsCache().apply { create() }
            // Plain URL connections, null for the second parameter, articles fetched relative to
            // the /articles/ base, the same cache that the test later inspects, and an identity
            // lambda.
            val networking = NewsNetworking(
                object : NewsNetworkingConnectionProvider {
                    override fun openConnection(url: URL) = url.openConnection()
                },
                null,
                URL("$base/articles/"),
                cache,
                { it },
            )
            val sectionUrl = URL("$base/feeds/front.json")
            // The section lists c1 and c2, which are exactly the ids the server is then expected
            // to see.
            val section = ServedFeed(sectionUrl.toString(), listOf("c1", "c2"))
            val scope = CoroutineScope(Dispatchers.IO)
            // The first lambda resolves a feed URL to a provider: it returns the ServedFeed only
            // for sectionUrl and null for any other URL. The second lists the sections to cache,
            // here just sectionUrl.
            val precacher = ManualNewsOfflinePrecacher(
                context,
                cache,
                networking,
                scope,
                { url -> section.takeIf { url == sectionUrl } },
                { listOf(sectionUrl) },
            )

            val first = collect(precacher.cache(), scope)
            // Only the last emitted progress is compared, so the number and order of the
            // intermediate steps don't matter.
            assertEquals(ManualNewsOfflinePrecacher.CacheProgress(2, 2, 0, 0, setOf(sectionUrl)), first.last())
            // The list is sorted because the two downloads may reach the server in either order.
            assertEquals(listOf("c1", "c2"), synchronized(articleRequests) { articleRequests.sorted() })
            runBlocking {
                assertTrue(cache.containsArticle(NewsArticleIdentification("c1")))
                assertTrue(cache.containsArticle(NewsArticleIdentification("c2")))
                // This URL is the remote_url from c1's JSON, so a non-null asset shows that the
                // article's files were stored as well.
                assertNotNull(cache.asset(URL("$base/files/c1.css")))
            }

            // A second run finds both articles in the cache, fetches nothing and still ends complete.
            val second = collect(precacher.cache(), scope)
            // The same final progress as the first run, so articles already in the cache count as
            // done.
            assertEquals(ManualNewsOfflinePrecacher.CacheProgress(2, 2, 0, 0, setOf(sectionUrl)), second.last())
            // Still two requests in total, so the second run asked the server for no article.
            assertEquals(2, synchronized(articleRequests) { articleRequests.size })
        } finally {
            // stop(0) closes the server without waiting for exchanges still in progress, and it
            // runs even when an assertion failed.
            server.stop(0)
        }
    }

    /** A section feed that a refresh hands out at once. */
    private class ServedFeed(override val url: String, private val ids: List<String>) : NewsFeedProvider {
        /**
         * replay = 1 keeps the latest feed for a collector that subscribes after update has
         * already run.
         */
        private val updates = MutableSharedFlow<NewsFeed?>(replay = 1)
        override var feed: NewsFeed? = null
        override val feedUpdated: Flow<NewsFeed?> = updates
        override fun preload() = update(false)
        /**
         * Each call builds a fresh feed of the fixed ids, whatever forceUpdate says, and publishes
         * it at once, so a refresh finishes without any network.
         */
        override fun update(forceUpdate: Boolean) {
            feed = NewsFeed(url = url, items = ids.map { NewsArticle(feedPublisherId = it, listLayoutStyle = "default") })
            updates.tryEmit(feed)
        }
    }

    /** Article downloads answer on the main looper, which the test idles while the flow runs. */
    private fun <T> collect(flow: Flow<T>, scope: CoroutineScope): List<T> {
        // Holds the outcome, success or failure, which is set from the IO coroutine and polled
        // from the test thread.
        val outcome = AtomicReference<Result<List<T>>?>(null)
        // toList returns only when the precacher's flow completes, and runCatching carries any
        // exception back to the test thread.
        scope.launch { outcome.set(runCatching { flow.toList() }) }
        val deadline = System.currentTimeMillis() + 20_000
        // Each pass runs all queued main-looper tasks, then sleeps briefly so the IO threads can
        // move on, for at most 20 s of real time.
        while (outcome.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A null outcome after the deadline fails the test, and a failed outcome rethrows the
        // flow's exception.
        return (outcome.get() ?: throw AssertionError("caching did not finish")).getOrThrow()
    }
}
