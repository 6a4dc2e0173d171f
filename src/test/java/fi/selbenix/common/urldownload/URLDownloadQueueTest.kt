/*
 * Runs downloads through the app's networking queue against a local HTTP server with three kinds
 * of path. One returns a fixed body, an unknown path is answered with 404, and one drops its first
 * request. The download helper creates an in-memory download, attaches a listener that captures
 * the outcome, queues it, and drives the main looper until the listener fires or twenty seconds
 * pass. The tests read the status, body and byte count from the completed download.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Downloads through the app's download queue and its Cronet engine, from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class URLDownloadQueueTest {
    /**
     * Counts requests to /flaky so the handler drops only the first one and the test can check
     * that exactly two were made.
     */
    private val flakyRequests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/article") { exchange ->
            val body = "<h1>news</h1>".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/flaky") { exchange ->
            if (flakyRequests.incrementAndGet() == 1) {
                // The first attempt loses its connection before any response.
                exchange.close()
            } else {
                // Length 2 matches the two bytes of "ok".
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("ok".toByteArray()) }
            }
        }
        start()
    }
    private val queue = AppdataNetworkingImpl(ApplicationProvider.getApplicationContext<Context>())

    @After
    fun stop() = server.stop(0)

    private class Outcome(val download: URLDownload, val success: Boolean)

    private fun download(path: String): Outcome {
        val download = queue.downloadToMemory(URL("http://127.0.0.1:${server.address.port}$path"))
        // Set by the listener callback when the main looper is idled, and read by the loop below
        // on this thread.
        var outcome: Outcome? = null
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                outcome = Outcome(download, success)
            }
        })
        queue.queueDownload(download)
        val deadline = System.currentTimeMillis() + 20_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return outcome ?: throw AssertionError("download of $path did not end")
    }

    @Test
    fun downloadsBodyAndReportsErrorStatus() {
        val ok = download("/article")
        assertTrue(ok.success)
        assertEquals(200, ok.download.httpStatusCode)
        assertEquals("<h1>news</h1>", ok.download.responseAsUTF8String)

        // An error status is a completed exchange: its status is reported and its body skipped.
        val missing = download("/missing")
        assertEquals(404, missing.download.httpStatusCode)
        // For the 404 the downloaded bytes are present but empty.
        assertEquals(0, missing.download.downloadedBytes!!.size)
    }

    @Test
    fun retriesAfterALostConnection() {
        val result = download("/flaky")
        assertTrue(result.success)
        assertEquals("ok", result.download.responseAsUTF8String)
        assertEquals(2, flakyRequests.get())
    }
}
