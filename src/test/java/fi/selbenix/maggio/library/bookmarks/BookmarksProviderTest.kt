/*
 * Tests BookmarksProvider against a local HttpServer that keeps bookmarks as Page records and
 * applies POST and DELETE bodies to them. Every answer carries the full list with an ETag made
 * from its bytes, and a GET with a matching If-None-Match gets 304. The test loads the list, adds
 * one bookmark and removes another, and after each step it checks the local state at once and the
 * server's state after the callback. It also checks that every request carried the user's bearer
 * token, and that a new provider on the same preferences shows the last list before loading.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Edition page bookmarks: listed, added and removed through the bookmarks endpoint on 127.0.0.1
 * with the user's token, and kept for the next start.
 */
@RunWith(RobolectricTestRunner::class)
class BookmarksProviderTest {
    /**
     * A data class, so the lists can be compared by value in the final assertions.
     */
    private data class Page(val issue: String, val page: Int, val description: String)

    @Test
    fun listsAddsAndRemovesBookmarks() {
        /**
         * The server starts with one bookmark, page 1 of "issue-1", which the first load must
         * return.
         */
        val pages = mutableListOf(Page("issue-1", 1, "Front page"))
        val authorizations = mutableSetOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/bookmarks") { exchange ->
            synchronized(pages) {
                authorizations += exchange.requestHeaders.getFirst("Authorization")
                val request = exchange.requestBody.readBytes().decodeToString()
                when (exchange.requestMethod) {
                    "POST" -> JSONObject(request).let {
                        pages += Page(it.getString("issue_uuid"), it.getInt("page_number"), it.getString("description"))
                    }
                    "DELETE" -> JSONObject(request).getJSONArray("deletions").let { deletions ->
                        for (i in 0 until deletions.length()) {
                            val deletion = deletions.getJSONObject(i)
                            pages.removeAll { it.issue == deletion.getString("issue_uuid") && it.page == deletion.getInt("page_number") }
                        }
                    }
                }
                val list = JSONArray(pages.map {
                    JSONObject().put("description", it.description).put("issue_uuid", it.issue).put("page_number", it.page)
                })
                val body = JSONObject().put("bookmarks", list).toString().toByteArray()
                // The ETag is the content hash of the exact response bytes, so it changes whenever
                // the list does.
                val etag = "\"${body.contentHashCode()}\""
                exchange.responseHeaders.set("ETag", etag)
                if (exchange.requestMethod == "GET" && exchange.requestHeaders.getFirst("If-None-Match") == etag) {
                    // A length of -1 tells HttpServer that no body follows.
                    exchange.sendResponseHeaders(304, -1)
                } else {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
            }
        }
        server.start()
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // Clearing the preferences first keeps bookmarks stored by an earlier run from showing
            // before the first load.
            val preferences = context.getSharedPreferences("bookmarks-test", Context.MODE_PRIVATE).apply { edit().clear().commit() }
            val userProfile = Provider.static.userProfile
            // With this token set, every request is expected to carry "Bearer token-1", as
            // asserted near the end.
            userProfile.setDistfreeToken("token-1")
            val queue = AppdataNetworkingImpl(context)
            val url = URL("http://127.0.0.1:${server.address.port}/bookmarks")
            // A factory builds providers that share the URL, queue and preferences; the second
            // one, built at the end, checks what was kept.
            fun provider() = BookmarksProvider(url, queue, preferences, userProfile, AuthorizationTokenRefresher(queue, userProfile) { "app" })
            val provider = provider()

            var loaded: List<Bookmark>? = null
            provider.load { loaded = it }
            await { loaded != null }
            assertEquals(listOf("Front page"), loaded!!.map { it.description })
            // Page 1 and "issue-1" come from the server's initial record.
            assertTrue(provider.isPageBookmarked(1, "issue-1"))

            var added: Boolean? = null
            provider.addBookmark(5, "Sports", "issue-1", BookmarksGateway.BookmarksGatewayCallback { added = it })
            // The new bookmark shows before the server has answered.
            assertTrue(provider.isPageBookmarked(5, "issue-1"))
            // Two bookmarks, pages 1 and 5, show that the provider took in the server's answer
            // after the POST.
            await { added != null && provider.lastBookmarks?.size == 2 }
            assertEquals(true, added)
            assertEquals(setOf(1, 5), synchronized(pages) { pages.map { it.page }.toSet() })

            var removed: Boolean? = null
            provider.removeBookmark(1, "issue-1", BookmarksGateway.BookmarksGatewayCallback { removed = it })
            // The removal also shows locally before the server answers.
            assertFalse(provider.isPageBookmarked(1, "issue-1"))
            await { removed != null && provider.lastBookmarks?.size == 1 }
            assertEquals(true, removed)
            assertEquals(listOf(Page("issue-1", 5, "Sports")), synchronized(pages) { pages.toList() })
            // The set holds one value, so every request, the load, POST and DELETE alike, carried
            // the same header.
            assertEquals(setOf<String?>("Bearer token-1"), synchronized(pages) { authorizations.toSet() })

            // The next start shows the bookmarks kept from the last answer before it loads.
            assertEquals(listOf("Sports"), provider().lastBookmarks?.map { it.description })
        } finally {
            server.stop(0)
        }
    }

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // Polls up to 20 s and runs the main looper each round so that callbacks posted there are
        // delivered.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The final assertion fails the test when the deadline passes before the state is reached.
        assertTrue("bookmarks reached the expected state", done())
    }
}
