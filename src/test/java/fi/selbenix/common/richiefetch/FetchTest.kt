/*
 * Starts an in-process HTTP server on a free local port that serves a manifest and two files from
 * a map. It then runs a manifest download into a destination folder and waits for the delegate to
 * report the end. The Result delegate records completion, any error and each relative path
 * written, and await drives the main looper until done is set or twenty seconds pass. The checks
 * compare the reported paths and the file contents with what was served.
 */
package fi.selbenix.common.richiefetch

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.download.Download
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Downloads a manifest and its files, served from 127.0.0.1, into a folder. */
@RunWith(RobolectricTestRunner::class)
class FetchTest {
    /**
     * In the manifest, a.txt is a URL relative to the manifest's folder and /files/b is an
     * absolute path. Each entry's path names where it lands under the destination, and the sizes
     * match the bodies: 5 for alpha, 11 for bravo-bytes.
     */
    private val served = mapOf(
        "/pack/manifest.json" to """{"files": [
            {"url": "a.txt", "path": "a.txt", "size": 5},
            {"url": "/files/b", "path": "img/b.bin", "size": 11, "name": "b-1"}]}""",
        "/pack/a.txt" to "alpha",
        "/files/b" to "bravo-bytes",
    )

    private class Result : Download.DownloadDelegate {
        var done = false
        var error: Exception? = null
        val files = mutableListOf<String>()
        override fun onDownloadSuccess(download: Download) { done = true }
        override fun onDownloadFail(download: Download, failedWithError: Exception) { done = true; error = failedWithError }
        override fun onDownloadProgress(download: Download, receivedBytes: Long, totalBytes: Long) {}
        override fun onFileDownloadedToRelativePath(download: Download, relativePath: String) { files += relativePath }
    }

    @Test
    fun downloadsManifestFilesIntoTheFolder() {
        // Port 0 lets the system pick a free port, which is read back from server.address when the
        // URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = served[exchange.requestURI.path]?.toByteArray()
            // Unknown paths get 404 with length -1, which in this server API means no body is
            // sent.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val base = File(context.filesDir, "fetch-test")
            val fetch = Fetch(base, File(base, "tmp"), AppdataNetworkingImpl(context))
            val manifestUrl = "http://127.0.0.1:${server.address.port}/pack/manifest.json"
            val destination = File(base, "dest")

            val result = Result()
            fetch.startDownloadingManifest(manifestUrl, File(base, "manifest").path, destination.path, result)
            await(result)

            assertNull(result.error)
            assertEquals(setOf("a.txt", "img/b.bin"), result.files.toSet())
            assertEquals("alpha", File(destination, "a.txt").readText())
            assertEquals("bravo-bytes", File(destination, "img/b.bin").readText())
        } finally {
            server.stop(0)
        }
    }

    /**
     * Twenty-second limit; the final assertion fails the test if the delegate never reported.
     */
    private fun await(result: Result) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!result.done && System.currentTimeMillis() < deadline) {
            // Callbacks posted to the main looper run only when Robolectric's looper is idled, so
            // the loop idles it between short sleeps while other threads make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("download ended", result.done)
    }
}
