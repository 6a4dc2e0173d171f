/*
 * Builds a real SavedArticlesService over ListApiService and points it at a JDK HttpServer on
 * 127.0.0.1. The server keeps the saved ids in one set, which both its handler thread and the test
 * read under that set's lock. The signed-in service must call update first, so its articles start
 * as the server's {a1} before the two toggles add and remove a2. A second service, whose token
 * supplier returns null, checks that toggling only emits loginRequired. Every wait goes through
 * await, which idles the main looper between checks.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.bookshelflist.ListApi
import fi.selbenix.maggio.library.bookshelflist.ListApiCache
import fi.selbenix.maggio.library.bookshelflist.ListApiNetworking
import fi.selbenix.maggio.library.bookshelflist.ListApiParser
import fi.selbenix.maggio.library.bookshelflist.ListApiService
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Saved articles: the article view's bookmark button saves and removes an article through the
 * bookshelf list API on 127.0.0.1; without a signed-in user it asks for sign-in instead.
 */
@RunWith(RobolectricTestRunner::class)
class SavedArticlesServiceTest {
    /**
     * Three dot-separated parts. Only the middle one has content: URL-safe base64, without padding
     * breaks, of JSON whose sub is user-1.
     */
    private val jwt = "h." + Base64.encodeToString("""{"sub":"user-1"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".s"

    @Test
    fun savesAndRemovesArticles() {
        // Insertion order is kept, so a GET lists ids in the order they were saved, starting with
        // a1.
        val saved = linkedSetOf("a1")
        // Port 0 lets the system pick a free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The context matches every path under /lists, both the list itself and single items.
        server.createContext("/lists") { exchange ->
            synchronized(saved) {
                // For example, /lists/saved-articles/a2 becomes "a2"; a bare /lists becomes "",
                // which only GET reaches here.
                val item = exchange.requestURI.path.removePrefix("/lists").removePrefix("/saved-articles/")
                // PUT adds the item and DELETE removes it; any other method leaves the set
                // unchanged.
                when (exchange.requestMethod) {
                    "PUT" -> saved += item
                    "DELETE" -> saved -= item
                }
                // With saved = {a1, a2}, the body is {"data": {"saved-articles": [{"id": "a1"},
                // {"id": "a2"}]}}.
                val body = if (exchange.requestMethod == "GET") {
                    """{"data": {"saved-articles": [${saved.joinToString { "{\"id\": \"$it\"}" }}]}}""".toByteArray()
                } else {
                    ByteArray(0)
                }
                // For the JDK server, a length of -1 means no response body, while 0 would mean
                // chunked.
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                // Closing the response stream ends the exchange.
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
        try {
            val signedIn = service("http://127.0.0.1:${server.address.port}/lists", "signed-in") { jwt }
            // Fetches the server's list; until this runs, the local set is empty.
            signedIn.update()
            await { signedIn.articles.value == setOf("a1") }

            // Saving shows in the saved articles and reaches the server.
            signedIn.toggleArticle("a2")
            // Both sides must agree: the local state and the server's set.
            await { signedIn.isSaved("a2") && synchronized(saved) { saved.toSet() } == setOf("a1", "a2") }

            // A second tap removes it.
            signedIn.toggleArticle("a2")
            await { synchronized(saved) { saved.toSet() } == setOf("a1") && signedIn.articles.value == setOf("a1") }

            // Without a signed-in user nothing is sent, and sign-in is asked for.
            val signedOut = service("http://127.0.0.1:${server.address.port}/lists", "signed-out") { null }
            // Counts the emissions of loginRequired.
            var signInRequests = 0
            // Subscribed before the toggle, so the emission is not missed.
            signedOut.loginRequired.subscribe { signInRequests++ }
            signedOut.toggleArticle("a3")
            await { signInRequests == 1 }
            // The server set is unchanged, so no request was sent.
            assertEquals(setOf("a1"), synchronized(saved) { saved.toSet() })
            // The signed-out service has its own cache file, so none of the signed-in data shows
            // here.
            assertEquals(emptySet<String>(), signedOut.articles.value)
        } finally {
            // Stops the server at once (0 seconds delay), even after a failed assertion.
            server.stop(0)
        }
    }

    /**
     * Each service gets its own cache file under cacheDir, deleted first so it starts empty.
     * ListApi takes the token supplier, which is where signed-in and signed-out differ. One
     * CompositeDisposable is shared by the list service and the saved-articles service.
     */
    private fun service(baseUrl: String, cacheName: String, token: () -> String?): SavedArticlesService {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val json = JsonSerialization.default
        val parser = ListApiParser(json)
        val disposables = CompositeDisposable()
        val listApiService = ListApiService(
            "saved-articles", 3,
            ListApiNetworking(ListApi(baseUrl, json, token), UrlSingleFactory.make(AppdataNetworkingImpl(context)), parser),
            parser,
            ListApiCache(File(context.cacheDir, cacheName).apply { delete() }),
            disposables = disposables,
        )
        // ApplicationLifecycle is built with startListening = false.
        return SavedArticlesService(
            listApiService,
            ForegroundToastPoster(context, ApplicationLifecycle(startListening = false)),
            disposables,
            StringProvider(context, Locale.ENGLISH),
        )
    }

    /**
     * Polls every 10 ms for up to 20 s and idles the main looper each round, so work posted to the
     * main thread runs. The final assertion calls done() once more, so a timeout fails with the
     * message.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("saved articles reached the expected state", done())
    }
}
