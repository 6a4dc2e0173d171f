/*
 * Sends push-token registrations to the server as JSON POSTs through the download queue, and
 * publishes the user token that comes back. registerToken wraps the body and optional bearer token
 * in a Request. sendRequest queues the request at once when the config provider has a registration
 * URL; otherwise it parks the request in deferredRequests until sendDeferredRequests runs. Each
 * download is built and queued on the main looper. A successful response is parsed for a "token"
 * field, which is emitted on didReceivePushUserToken.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

class NotificationRequestHandler(

  private val downloadQueue: IUrlDownloadQueue,
  private val pushNotificationConfigProvider: PushNotificationConfigProvider,
) {

    data class Request (
        val body: JSONObject,
        val authorizationToken: String?
    )

    /**
     * Requests waiting for a registration URL, kept in arrival order; only sendDeferredRequests
     * empties this list.
     */
    private val deferredRequests = ArrayList<Request>()

    /**
     * With no replay, only collectors that are already subscribed see a token. The single extra
     * slot with DROP_OLDEST lets tryEmit succeed without suspending and keeps the newest token if
     * a collector lags.
     */
    private val pushUserTokenFlow = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val didReceivePushUserToken = pushUserTokenFlow.asSharedFlow()

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    /**
     * Read again on every send, so a config that arrives later is picked up when deferred requests
     * are resent.
     */
    private val requestUrl: URL?
        get() = pushNotificationConfigProvider.pushNotificationConfig?.registrationUrl

    /**
     * If parsing fails, the error is logged and nothing is emitted; the same happens when
     * optStringOrNull yields null.
     */
    internal fun parsePushUserToken(json: String) {
        val token = try {
            JSONObject(json).optStringOrNull("token")
        } catch (exception: Throwable) {
            Log.warn(exception)
            null
        } ?: return
        this.pushUserTokenFlow.tryEmit(token)
    }

    private fun queueDownload(request: Request, url: URL) {
        Log.debug("Queueing request: $request")

        // Build and queue the download on the main thread
        Handler(Looper.getMainLooper()).post {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.contentType = "application/json"
            download.bytesToUpload = request.body.toString().toByteArray(Charset.forName("UTF-8"))

            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(
                    urlDownload: URLDownload,
                    success: Boolean,
                    exception: Exception?,
                ) {
                    val statusCode = urlDownload.httpStatusCode
                    // Status 206 counts as success along with 200 and 201; a failed download or
                    // any other status is only logged.
                    if (success && (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_PARTIAL)) {
                        Log.debug("Request sent successfully: $request")
                        // A successful response with no body returns without emitting a token.
                        val responseAsUTF8String = urlDownload.responseAsUTF8String ?: return
                        parsePushUserToken(responseAsUTF8String)
                    } else {
                        Log.debug("Sending request failed: $request")
                    }
                }
            })

            if (request.authorizationToken != null) {
                // Without a token the POST is sent with no Authorization header.
                download.setRequestHeader("Authorization", "Bearer ${request.authorizationToken}")
            }

            downloadQueue.queueDownload(download)
        }
    }

    private fun sendRequest(request: Request) {
        val url = requestUrl
        if (url != null) {
            queueDownload(request, url)
        } else {
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    fun registerToken(body: JSONObject, authorizationToken: String?) {
        Log.debug("")
        sendRequest(Request(body, authorizationToken))
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Snapshot, then clear, because sendRequest adds a request back to deferredRequests
            // while the URL is still null. Iterating the live list would change it in the middle
            // of the loop.
            val requests = deferredRequests.toList()
            deferredRequests.clear()
            for (request in requests) {
                sendRequest(request)
            }
        }
    }

}
