/*
 * Receives Cronet's callbacks for one URLDownload request and turns them into writes to a file or
 * an in-memory buffer, progress updates and a completion report. onResponseStarted records
 * headers, status, ETag and Content-Length, then either starts reading the body or cancels with a
 * recorded CancelReason. onReadCompleted writes each chunk and asks for the next, and onCanceled
 * maps the recorded reason to success, failure or no report. The terminal callbacks tell the
 * timeout handler the request is done and close the output stream, and failures pass through the
 * retry handler, which may restart the request instead of reporting it. cancelReason and
 * cancelException carry state from the callback that cancelled to onCanceled.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.MapExtensionsKt
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

public class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener,
) : UrlRequest.Callback() {

    companion object {
        /**
         * Returns null, after logging, when the destination file's parent directory is missing and
         * mkdirs fails. Without a destination file the check is skipped, because the body then
         * goes to memory.
         */
        fun callback(
            download: URLDownload,
            retryHandler: CronetRetryHandler,
            timeoutHandler: CronetRequestTimeoutHandler,
            listener: CronetRequestCompletionListener,
        ): CronetRequestCallback? {
            // Make sure the parent directory is created
            download.destinationFile?.let { destinationFile ->
                val parentDirectory = destinationFile.parentFile
                if (parentDirectory != null && !parentDirectory.exists() && !parentDirectory.mkdirs()) {
                    Log.error { "Could not create parent directory for file at: $parentDirectory" }
                    return null
                }
            }

            return CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
    }

    /**
     * Set only by prepareDownload, so it stays null when the body is never read, and
     * closeOutputStream then does nothing.
     */
    private var outputStream: OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null
    /**
     * Taken from the Content-Length header. It stays 0 when the header is absent, and that 0 is
     * what progress updates and the full-file check then receive.
     */
    private var contentLength: Long = 0
    /**
     * Running total across all onReadCompleted calls of this request; for example, chunks of 65536
     * and 1200 bytes give 66736.
     */
    private var receivedBytes: Long = 0
    /**
     * Set just before this callback cancels the request itself, so a null value in onCanceled
     * means the cancel came from elsewhere.
     */
    private var cancelReason: CancelReason? = null
    private var cancelException: CronetException? = null

    private fun prepareDownload() {
        this.outputStream = download.destinationFile?.let { destinationFile ->
            // When resuming downloads, append to the file
            val shouldAppend = download.canTryResume()
            SentryFileOutputStream.Factory.create(
                FileOutputStream(destinationFile, shouldAppend),
                destinationFile,
                shouldAppend,
            )
        } ?: ByteArrayOutputStream()

        receiveChannel = outputStream?.let { Channels.newChannel(it) }
    }

    /**
     * A file stream is flushed and closed. A memory stream first hands its bytes to
     * download.downloadedBytes, which is how downloads without a destination file deliver their
     * body. Null does nothing.
     */
    private fun closeOutputStream(outputStream: OutputStream?) {
        when (outputStream) {
            is FileOutputStream -> {
                outputStream.flush()
                outputStream.close()
            }
            is ByteArrayOutputStream -> {
                download.downloadedBytes = outputStream.toByteArray()
                outputStream.close()
            }
        }
    }

    private fun shouldDownloadBody(): Boolean {
        return download.responseInterceptor.shouldDownloadBody(
            download.httpStatusCode,
            download.requestMethod,
            download.responseHeaders,
        )
    }

    override fun onCanceled(urlRequest: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        listener.onCancelCompleted(download)
        if (!download.isCanceled) {
            // A download already marked canceled gets no report. Otherwise, a cancel not started
            // here is reported through onFailed as a TimeoutException if the download timed out,
            // so the retry handler may restart it.
            if (cancelReason == null && download.didTimeout()) {
                onFailed(urlRequest, info, TimeoutException())
            } else {
                when (cancelReason) {
                    null -> {
                        // Cancelled by someone else
                        return
                    }
                    CancelReason.UNSATISFIABLE_RANGE -> {
                        Log.debug { "Failing request due to unsatisfiable range." }
                        // We'll verify at the next attempt that we have a full file on disk.
                        download.setCheckForFullFileInNextRetry(true)
                        onFailed(urlRequest, info, UnsatisfiableRangeException())
                    }
                    CancelReason.FULL_FILE_ON_DISK -> {
                        // Report the full length as progress before completing.
                        download.onProgressUpdate(contentLength, contentLength)
                        onSucceeded(urlRequest, info)
                    }
                    CancelReason.SKIP_BODY_DOWNLOAD -> {
                        onSucceeded(urlRequest, info)
                    }
                    CancelReason.WRITE_FAILED -> {
                        // cancelException holds the write error that onReadCompleted stored before
                        // cancelling.
                        onFailed(urlRequest, info, cancelException)
                    }
                    CancelReason.REDIRECT_NOT_ALLOWED -> {
                        // A refused redirect bypasses onFailed, so the retry handler is never
                        // asked and the download fails at once.
                        download.notifyListenerOnDownloadComplete(false, cancelException)
                        listener.onDownloadCompleted(download)
                    }
                }
            }
        }
    }

    override fun onFailed(urlRequest: UrlRequest?, info: UrlResponseInfo?, exception: CronetException?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        // The stream is closed before this check so that a canceled download still releases it,
        // but no listener is notified.
        if (download.isCanceled) return
        // A non-null block from the retry handler starts a new attempt. Only when it returns null
        // is the failure reported to both the download and the completion listener.
        val retryBlock = retryHandler.retryRequest(exception)
        if (retryBlock != null) {
            retryBlock.invoke()
        } else {
            Log.debug { "Download failed for URL: ${download.url}" }
            download.notifyListenerOnDownloadComplete(false, exception)
            listener.onDownloadCompleted(download)
        }
    }

    override fun onReadCompleted(urlRequest: UrlRequest?, info: UrlResponseInfo?, buffer: ByteBuffer?) {
        timeoutHandler.didRead()
        if (download.isCanceled) {
            urlRequest?.cancel()
            return
        }
        (buffer as Buffer?)?.flip()
        try {
            receiveChannel?.write(buffer)
        } catch (e: IOException) {
            Log.error(e)
            cancelException = object : CronetException("Writing the download failed", e) {}
            cancelReason = CancelReason.WRITE_FAILED
            urlRequest?.cancel()
            return
        }
        // After a complete write the position equals the limit, which is the number of bytes in
        // this chunk.
        receivedBytes += buffer?.position()?.toLong() ?: 0
        download.onProgressUpdate(receivedBytes, contentLength)
        (buffer as Buffer?)?.clear()
        urlRequest?.read(buffer)
    }

    override fun onRedirectReceived(urlRequest: UrlRequest?, info: UrlResponseInfo?, newLocationUrl: String?) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            urlRequest?.cancel()
            return
        }
        Log.verbose { "Redirect: ${download.url} -> $newLocationUrl" }

        // Stays null when either URL is missing, which lets the redirect proceed; only an explicit
        // false blocks it.
        val shouldRedirect = (info?.url ?: null)?.let { url ->
            newLocationUrl?.let { location ->
                return@let shouldAllowRedirect(URL(url), location)
            }
        }

        if (shouldRedirect == false) {
            Log.debug { "HTTP scheme changed, not allowing redirect" }
            cancelException = object : CronetException("HTTP scheme changed, redirect not allowed", null) {}
            cancelReason = CancelReason.REDIRECT_NOT_ALLOWED
            urlRequest?.cancel()
            return
        }

        // When the retry handler returns a block, the redirect is not followed: the current
        // request is cancelled and the block starts a new attempt.
        val blockToInvoke = retryHandler.cookieRedirectRequest(info, newLocationUrl)
        if (blockToInvoke != null) {
            // Forcing a retry with a cookie.
            urlRequest?.cancel()
            blockToInvoke.invoke()
        } else {
            urlRequest?.followRedirect()
        }
    }

    override fun onResponseStarted(urlRequest: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            urlRequest?.cancel()
            return
        }
        Log.verbose { "${download.url}: $info" }
        // Headers, status and length are stored on the download before
        // notifyListenerOnReceivedResponse, so listeners and shouldDownloadBody see them.
        info?.allHeaders?.let { download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(it) }
        info?.httpStatusCode?.let { download.httpStatusCode = it }
        info?.allHeaders?.let { MapExtensionsKt.getCaseInsensitive(it, "ETag") }?.let { download.etag = it.firstOrNull() }
        info?.allHeaders?.let { MapExtensionsKt.getCaseInsensitive(it, "Content-Length") }?.let { contentLength = it.firstOrNull()?.toLong() ?: 0 }
        download.setExpectedContentLength(contentLength)

        download.notifyListenerOnReceivedResponse()

        // The checks run in order: a 416 fails via UNSATISFIABLE_RANGE, a complete file on disk
        // succeeds without a body, and then the interceptor decides whether to read. If it
        // declines, the request ends as a success with no body.
        if (info?.httpStatusCode == 416) {
            cancelReason = CancelReason.UNSATISFIABLE_RANGE
            urlRequest?.cancel()
        } else if (retryHandler.isFullFileOnDisk(contentLength)) {
            // Cancel, the file is already downloaded
            cancelReason = CancelReason.FULL_FILE_ON_DISK
            urlRequest?.cancel()
        } else if (shouldDownloadBody()) {
            prepareDownload()
            // One 64 KiB direct buffer is allocated per response and reused by onReadCompleted for
            // every chunk.
            val directByteBuffer: ByteBuffer = ByteBuffer.allocateDirect(64 * 1024) // 64 kB
            urlRequest?.read(directByteBuffer)
            val outputStream = outputStream
            // Appended bytes are kept only when resuming and the server answered 206 Partial
            // Content. A 200 on a resumed request sends the whole body again, so the partial file
            // is emptied.
            if (outputStream is FileOutputStream && (!download.canTryResume() || download.httpStatusCode != HttpURLConnection.HTTP_PARTIAL)) {
                outputStream.channel.truncate(0)
            }
            timeoutHandler.didStartReading()
        } else {
            cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
            urlRequest?.cancel()
        }
    }

    override fun onSucceeded(urlRequest: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        // A canceled download is closed out quietly without reporting success.
        if (download.isCanceled) return
        Log.debug { "Download completed successfully, URL: ${download.url}, status: ${download.httpStatusCode}" }
        download.notifyListenerOnDownloadComplete(true, null)
        listener.onDownloadCompleted(download)
    }

    enum class CancelReason {
        UNSATISFIABLE_RANGE, FULL_FILE_ON_DISK, SKIP_BODY_DOWNLOAD, WRITE_FAILED, REDIRECT_NOT_ALLOWED
    }

    /**
     * Resolves newLocationUrl against original so relative locations work. It allows the same
     * scheme or an upgrade from http to https, so http to https passes and https to http is
     * refused.
     */
    public fun shouldAllowRedirect(original: URL, newLocationUrl: String?): Boolean {
        val redirectTo = URL(original, newLocationUrl)
        return original.protocol == redirectTo.protocol || (original.protocol == "http" && redirectTo.protocol == "https")
    }
}
