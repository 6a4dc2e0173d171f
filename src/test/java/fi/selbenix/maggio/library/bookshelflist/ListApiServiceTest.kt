package fi.selbenix.maggio.library.bookshelflist

import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The saved-articles list: fetched, added to and removed from through a list API on 127.0.0.1, with the user's JWT. */
@RunWith(RobolectricTestRunner::class)
class ListApiServiceTest {
    private val jwt = "h." + Base64.encodeToString("""{"sub":"user-1"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".s"

    @Test
    fun listsAddsAndRemovesSavedArticles() {
        val saved = linkedSetOf("a1")
        val authorizations = mutableSetOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/lists") { exchange ->
            synchronized(saved) {
                authorizations += exchange.requestHeaders.getFirst("Authorization")
                val item = exchange.requestURI.path.removePrefix("/lists").removePrefix("/saved-articles/")
                when (exchange.requestMethod) {
                    "PUT" -> saved += item
                    "DELETE" -> saved -= item
                }
                val body = if (exchange.requestMethod == "GET") {
                    """{"data": {"saved-articles": [${saved.joinToString { "{\"id\": \"$it\"}" }}]}}""".toByteArray()
                } else {
                    ByteArray(0)
                }
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val json = JsonSerialization.default
            val parser = ListApiParser(json)
            val networking = ListApiNetworking(
                ListApi("http://127.0.0.1:${server.address.port}/lists", json) { jwt },
                UrlSingleFactory.make(AppdataNetworkingImpl(context)),
                parser,
            )
            val service = ListApiService(
                "saved-articles", 3, networking, parser,
                ListApiCache(File(context.cacheDir, "saved-articles-cache")),
                disposables = CompositeDisposable(),
            )
            val ids = { service.getState().computedItems.map { it.id }.toSet() }

            service.update()
            await { ids() == setOf("a1") }

            service.add("a2")
            await { synchronized(saved) { saved.toSet() } == setOf("a1", "a2") && ids() == setOf("a1", "a2") && service.getState().operations.isEmpty() }

            service.delete("a1")
            await { synchronized(saved) { saved.toSet() } == setOf("a2") && ids() == setOf("a2") && service.getState().operations.isEmpty() }

            assertEquals(setOf<String?>("Bearer $jwt"), authorizations)
        } finally {
            server.stop(0)
        }
    }

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("list reached the expected state", done())
    }
}
