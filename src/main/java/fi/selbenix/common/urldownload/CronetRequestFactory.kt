/*
 * Turns a URLDownload into a Cronet UrlRequest on the shared engine and executor, and pairs it
 * with its own timeout handler in a Request. cronetRequest copies the method and headers, and adds
 * a Range header to resume a partial destination file. When there are bytes to send, it attaches
 * them as the upload body with a Content-Type. It also stores a cancel handle on the download.
 * When no retry handler is given, it creates one bound to this factory.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.MapExtensionsKt
import java.io.File
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine
import org.chromium.net.UrlRequest
import org.chromium.net.apihelpers.UploadDataProviders

public class CronetRequestFactory(
    private val engine: CronetEngine,
    private val requestExecutor: Executor,
    private val listener: CronetRequestCompletionListener,
) {

    @JvmOverloads
    public fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler? = null,
        rewindOneByte: Boolean = false,
        url: String? = null,
    ): Request {
        // A fresh timeout handler for each call, shared by the callback and the returned Request.
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        val request = cronetRequest(download, retryHandler, timeoutHandler, rewindOneByte, url)
        return Request(download, request, timeoutHandler)
    }

    private fun cronetRequest(
        download: URLDownload,
        retryHandler: CronetRetryHandler?,
        timeoutHandler: CronetRequestTimeoutHandler,
        rewindOneByte: Boolean,
        url: String?,
    ): UrlRequest {
        // A non-null url argument overrides the download's own URL for this request.
        val url = url ?: download.url.toString()
        val callback = CronetRequestCallback.callback(download, retryHandler ?: CronetRetryHandler(download, this), timeoutHandler, listener)
        val builder = engine.newUrlRequestBuilder(url, callback, requestExecutor)
        builder.setHttpMethod(download.requestMethodString())
        // Headers with a null value are skipped, and keys and values are converted to ASCII,
        // possibly losing characters, before being added.
        download.requestHeaders?.forEach { requestHeader ->
            val headers = requestHeader.value ?: return@forEach
            val convertedKey = HeaderUtils.lossyConvertToAscii(requestHeader.key)
            val convertedValue = HeaderUtils.lossyConvertToAscii(headers)
            builder.addHeader(convertedKey, convertedValue)
        }
        val destinationFile: File? = download.destinationFile
        // Resume applies only to an existing, non-empty file when the download allows it. The
        // range starts at the file size, or one byte earlier with rewindOneByte: a 1000-byte file
        // gives bytes=1000-, or bytes=999- with rewind.
        if (destinationFile != null && destinationFile.exists() && download.canTryResume()) {
            val currentFileSize = destinationFile.length()
            if (currentFileSize > 0) {
                val rewind = if (rewindOneByte) {
                    1
                } else {
                    0
                }
                download.rangeBeginValue = currentFileSize - rewind
                builder.addHeader("Range", "bytes=${(currentFileSize - rewind)}-")
            }
        }
        download.bytesToUpload?.let { bytesToUpload ->
            val contentTypeExists = download.requestHeaders?.let { MapExtensionsKt.getCaseInsensitive(it, "content-type") } != null

            if (!contentTypeExists) {
                if (download.contentType != null) {
                    builder.addHeader("Content-Type", download.contentType)
                } else {
                    builder.addHeader("Content-Type", "application/octet-stream")
                }
            }
            builder.setUploadDataProvider(UploadDataProviders.create(bytesToUpload), requestExecutor)
        }
        return builder.build().also {
            // The download keeps a cancel handle to this exact request.
            download.networkRequest = CancelableCronetRequest(it!!)
        }
    }
}
