/*
 * Turns queued URL downloads into coroutine results: a suspending call that yields one response,
 * or a Flow of progress and completion events. Both paths build a download from the request,
 * attach a listener, hand it to the shared queue and then wait for the listener's completion
 * callback. Whether a request has a destinationFile picks both the download kind and the response
 * kind. Cancelling the coroutine or the flow collector cancels the queued download.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadExtensionsKt
import java.net.URL
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

public class UrlAsyncFactory(private val queue: IUrlDownloadQueue) : UrlAsyncFactoryInterface {

    /**
     * Queues the download for the given request and suspends until it completes.
     *
     * Cancelling the coroutine cancels the download.
     */
    private suspend fun make(request: UrlDownloadRequest): UrlDownloadResponse =
        suspendCancellableCoroutine { continuation ->
            val download = prepareDownload(request)

            // The listener is attached before queueing, so a completion can never arrive before it
            // is in place.
            download.setListener(object : URLDownload.Listener() {

                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // Once the coroutine is cancelled, no response is built and nothing is
                    // resumed.
                    if (continuation.isCancelled) return
                    if (success) {
                        // This check matches the one in prepareDownload, so a download made to a
                        // file is always wrapped as a File response.
                        if (request.destinationFile != null) {
                            UrlDownloadResponse.File.make(download).apply {
                                continuation.resume(this)
                            }
                        } else {
                            UrlDownloadResponse.Memory.make(download).apply {
                                continuation.resume(this)
                            }
                        }
                    } else {
                        // If the exception is null, the message ends with the text "null".
                        continuation.resumeWithException(Exception(
                            "Download failed: ${request.url} - ${exception?.localizedMessage}"))
                    }
                }
            })

            // This is registered before queueing, so a cancellation at any point after the
            // download is queued also cancels the download.
            continuation.invokeOnCancellation { download.cancel() }

            queue.queueDownload(download)
        }

    private fun prepareDownload(request: UrlDownloadRequest): URLDownload {
        // A destinationFile selects a download to that file; otherwise the body is kept in memory.
        // Each optional field below is applied only when non-null, so the download keeps its own
        // defaults.
        return (request.destinationFile?.let { queue.urlDownloadFactory.downloadToFile(request.url, it) }
            ?: queue.urlDownloadFactory.downloadToMemory(request.url)).apply {
                requestMethod = request.method
                request.headers?.forEach { setRequestHeader(it.key, it.value) }
                request.contentType?.also { URLDownloadExtensionsKt.setContentType(this, it) }

                request.bytesToUpload?.also { bytesToUpload = it }
                request.timeoutInMilliseconds?.also { callTimeout = it.toInt() }
                request.maxRetryCount?.also { maxRetryCount = it.toInt() }
            }
    }

    /**
     * A request with a destinationFile yields a File response here, and the cast then throws
     * ClassCastException.
     */
    public override suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory =
        make(request) as UrlDownloadResponse.Memory

    public override suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File {
        // The check throws IllegalArgumentException before any download is queued.
        require(request.destinationFile != null)
        return make(request) as UrlDownloadResponse.File
    }

    /**
     * The URL constructor throws MalformedURLException for an unparsable string; other request
     * fields keep their defaults.
     */
    public override suspend fun makeMemory(url: String): UrlDownloadResponse.Memory =
        makeMemory(UrlDownloadRequest(URL(url)))

    public override fun makeMemoryFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>> {
        return makeFlow(request)
    }

    public override fun makeFileFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.File>> {
        require(request.destinationFile != null)
        return makeFlow(request)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : UrlDownloadResponse>makeFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<T>> = callbackFlow {
        val download = prepareDownload(request)
        // This flag is set by the completion callback, so awaitClose does not cancel a download
        // that has already finished.
        var isComplete = false

        download.setListener(object : URLDownload.Listener() {
            override fun onDownloadProgress(download: URLDownload) {
                val progressEvent = AsyncDownloadEvent.Progress(download.receivedTotalLength,
                    download.expectedTotalContentLength)
                // trySendBlocking blocks the listener's thread while the channel buffer is full,
                // so progress events are not dropped.
                trySendBlocking(progressEvent)
            }

            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {

                isComplete = true
                if (success) {
                    if (request.destinationFile != null) {
                        UrlDownloadResponse.File.make(download).also {
                            val completedEvent = AsyncDownloadEvent.Completed(it as T)
                            trySendBlocking(completedEvent)
                        }
                    } else {
                        UrlDownloadResponse.Memory.make(download).also {
                            val completedEvent = AsyncDownloadEvent.Completed(it as T)
                            trySendBlocking(completedEvent)
                        }
                    }
                    // A normal close ends collection right after the Completed event.
                    close()
                } else {
                    val failedEvent = AsyncDownloadEvent.Failed(exception)
                    trySendBlocking(failedEvent)
                    // Collectors receive the Failed event and then the exception is rethrown; a
                    // null exception closes the flow normally.
                    close(exception)
                }
            }
        })

        queue.queueDownload(download)

        // Cancel the download if the flow is closed before it has completed
        awaitClose {
            if (!isComplete) {
                download.cancel()
            }
        }
    }
}
