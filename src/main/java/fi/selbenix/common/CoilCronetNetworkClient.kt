/*
 * Adapts Coil's image loading to a Cronet engine. Each request opens an HttpURLConnection through
 * Cronet on the network coroutine context and sends the SDK headers, the request's own headers and
 * an optional User-Agent. A status of 400 or more becomes an IOException. Any other status is
 * wrapped, with lowercased headers and the body stream, into a NetworkResponse that is handed to
 * the caller's block. The companion builds clients from a given engine, or from a new cached
 * engine off the main thread, and removes a legacy cache directory.
 */
package fi.selbenix.common

import android.content.Context
import coil3.network.NetworkClient
import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.NetworkResponseBody
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source
import org.chromium.net.CronetEngine

class CoilCronetNetworkClient(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider,
    private val userAgent: String?,
) : NetworkClient {
    /**
     * The value returned by block is returned from here, and block runs inside the same
     * withContext, so the response body stream is read while the connection is still open.
     */
    override suspend fun <T> executeRequest(request: NetworkRequest, block: suspend (NetworkResponse) -> T): T {
        return withContext(CoroutineContexts.network) {
            val connection = cronetEngine.openConnection(URL(request.url)) as HttpURLConnection
            // Only serve from the cache when offline
            connection.useCaches = !networkStateProvider.isInternetConnectionAvailable()
            connection.addRequestProperty("richie-sdk-platform", "android")
            connection.addRequestProperty("richie-sdk-version", "202602025")
            // Only the first value of each header is sent, so a header carrying two values reaches
            // the server with just the first.
            request.headers.asMap().forEach { (key, values) ->
                values.firstOrNull()?.let { value ->
                    connection.addRequestProperty(key, value)
                }
            }
            // With a null userAgent this code adds no User-Agent header of its own.
            userAgent?.let { userAgent ->
                connection.addRequestProperty("User-Agent", userAgent)
            }

            connection.connect()

            // Reading responseCode waits for the response status, so the checks below see the real
            // server answer.
            val responseCode = connection.responseCode
            // Both 4xx and 5xx fail here with a message such as "HTTP 404: " plus the server's
            // reason text, and Coil sees an IOException instead of a response; codes below 400
            // pass through.
            if (responseCode >= 400) {
                connection.disconnect()
                val exceptionMessage = "HTTP $responseCode: ${connection.responseMessage}"
                throw IOException(exceptionMessage)
            }

            // Both timing fields are fixed at 0, so no request or response times are reported to
            // Coil.
            val response = NetworkResponse(
                code = responseCode,
                requestMillis = 0,
                responseMillis = 0,
                headers = NetworkHeaders.Builder().apply {
                    // Entries with a null key or null value list are dropped, names are lowercased
                    // so lookups don't depend on server casing, and each value list is copied into
                    // a new ArrayList.
                    connection.headerFields.filterKeys { key -> key != null }.filterValues { value -> value != null }.forEach { set(it.key.lowercase(), ArrayList(it.value)) }
                }.build(),

                body = NetworkResponseBody(connection.inputStream.source().buffer()),
            )
            block(response)
        }
    }

    companion object {
        fun create(networkStateProvider: NetworkStateProvider, cronetEngine: CronetEngine, userAgent: String?): CoilCronetNetworkClient {
            return CoilCronetNetworkClient(
                cronetEngine = cronetEngine,
                networkStateProvider = networkStateProvider,
                userAgent = userAgent,
            )
        }

        /**
         * Must run off the main thread, as asserted. The disk cache directory comes from
         * diskCacheSubPath, and its size is computed from that directory before the engine is
         * built with pinning enabled.
         */
        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            diskCacheSubPath: String,
        ): CoilCronetNetworkClient {
            Assertions.assertNotMainThread()
            val cacheDirectory = CoilCronetNetworkClientKt.cacheDir(context, diskCacheSubPath)
            return create(
                networkStateProvider = networkStateProvider,
                cronetEngine = CronetFactory.create(
                    context = context,
                    skipPinning = false,
                    config = CronetFactory.CacheConfig(cacheDirectory, cacheSize = CoilCronetNetworkClientKt.calculateDiskCacheSize(cacheDirectory)),

                ),
                userAgent = UserAgent.getUserAgent(context),
            )
        }

        /**
         * Does nothing when the legacy directory is absent.
         */
        fun deleteLegacyPicassoCache(context: Context) {
            val legacyCacheDir = CoilCronetNetworkClientKt.legacyCacheDir(context)
            if (legacyCacheDir.exists()) {
                Helpers.deleteDirectory(legacyCacheDir)
            }
        }
    }
}
