/*
 * Tests the compose BookmarkButton end to end against a local HttpServer that plays the bookmarks
 * endpoint. The handler records each request as "METHOD body" and keeps a list of stored
 * bookmarks: a POST adds one fixed entry and a DELETE empties the list. Every answer returns the
 * whole list, so the BookmarksProvider's view follows the server's state. The test taps the button
 * twice, and after each tap it drives the main looper with waitUntil until the gateway reflects
 * the change.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The reader's bookmark button adds a bookmark for the shown page through the bookmarks gateway,
 * and a second tap removes it; the gateway here is the app's BookmarksProvider against a bookmarks
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class BookmarkButtonTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun tapAddsThenRemovesTheBookmarkThroughTheGateway() {
        // Both lists are synchronized because the server's handler thread writes them while the
        // test thread reads them.
        val stored = Collections.synchronizedList(mutableListOf<String>())
        val requests = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the system pick a free port, which is read back from server.address when the
        // gateway URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/bookmarks") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // The first entry of this list is checked later, so request order matters.
            requests += "${exchange.requestMethod} $body"
            when (exchange.requestMethod) {
                "POST" -> stored += """{"description": "Daily", "issue_uuid": "e1", "page_number": 4}"""
                "DELETE" -> stored.clear()
            }
            // Every method, GET included, gets the full current list, for example {"bookmarks":
            // []} after a DELETE.
            val response = """{"bookmarks": [${stored.joinToString(",")}]}""".toByteArray()
            exchange.sendResponseHeaders(200, response.size.toLong())
            // Closing the body completes the exchange; without it the client would wait for more
            // bytes.
            exchange.responseBody.use { it.write(response) }
        }
        server.start()
        // The finally block stops the server even when an assertion or a timeout fails.
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val queue = URLDownloadQueue("bookmarks-test", context, AppdataNetworkingImpl(context))
            val userProfile = Provider.static.userProfile
            val gateway = BookmarksProvider(
                URL("http://127.0.0.1:${server.address.port}/bookmarks"),
                queue,
                context.getSharedPreferences("bookmarks-test", Context.MODE_PRIVATE),
                userProfile,
                AuthorizationTokenRefresher(queue, userProfile) { "test" },
            )
            val paths = EditionPageFilePaths(IssueFileSource(File(context.filesDir, "issue")), "p3.jpg", "p3.mdf", "p3.bs", "p3.ts")
            // This is the only page of the edition; it is built with 3, and the POST asserted
            // below is expected to carry page_number 4.
            val page = Page(UUID.randomUUID(), 3, "News", null, "p3", IntSize(600, 800), IntSize.Zero, paths, false, null, null)
            val edition = LegacyEdition("e1", "Daily", "Daily", "daily", listOf(page), null, emptyList(), 3f)

            // A Cover spread of the single page is what the button bookmarks.
            compose.setContent { BookmarkButton(EditionsSpreadModel.Cover(page), edition, gateway) }

            // The button is found by its content description, and the same description serves both
            // taps.
            compose.onNodeWithContentDescription("Bookmark").performClick()
            // Waiting for a GET as well as the bookmarked state requires that the gateway reloads
            // the list after adding, not only updates its local state.
            waitUntil { gateway.isPageBookmarked(4, "e1") && requests.any { it.startsWith("GET") } }
            assertTrue(requests.first().startsWith("POST"))
            // The body is matched without a space after the colon, so the gateway is expected to
            // send compact JSON.
            assertTrue(requests.first().contains("\"page_number\":4"))

            compose.onNodeWithContentDescription("Bookmark").performClick()
            // The removal counts only once the DELETE reached the server and the gateway no longer
            // reports page 4.
            waitUntil { requests.any { it.startsWith("DELETE") } && !gateway.isPageBookmarked(4, "e1") }
            assertEquals(0, stored.size)
            assertFalse(gateway.isPageBookmarked(4, "e1"))
        } finally {
            server.stop(0)
        }
    }

    /**
     * The loop polls up to 10 s of wall time; check throws IllegalStateException with "Timed out"
     * once the deadline passes.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            // idle() runs the main looper's queued work, so callbacks that the gateway posts there
            // get delivered between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
