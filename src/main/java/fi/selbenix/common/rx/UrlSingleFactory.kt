/*
 * Turns UrlDownloadRequest values into RxJava Singles that run a URLDownload on an
 * IUrlDownloadQueue. The companion's make builds the closure behind both public methods. On each
 * subscription it creates a file or memory download, copies the request's optional settings onto
 * it, and attaches a listener that emits a response or a DownloadError. It then queues the
 * download. Disposing the Single cancels the stored download.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadExtensionsKt
import fi.selbenix.rxjava.Single

class UrlSingleFactory internal constructor(
    private val make: (request: UrlDownloadRequest) -> Single<UrlDownloadResponse>
) {
    fun makeFileSingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.File> {
        // Fails with IllegalArgumentException before any Single is built, because only requests
        // with a destination lead to a File response.
        require(request.destinationFile != null)
        // The cast holds because the listener builds File whenever destinationFile is non-null.
        return make(request).map { it as UrlDownloadResponse.File }
    }

    fun makeMemorySingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.Memory> {
        // The cast holds only for requests without a destinationFile, which the listener turns
        // into Memory responses.
        return make(request).map { it as UrlDownloadResponse.Memory }
    }

    companion object {
        fun make(queue: IUrlDownloadQueue): UrlSingleFactory {
            return UrlSingleFactory { request ->
                var cancelable: Cancelable? = null
                Single.create<UrlDownloadResponse> { emitter ->
                    var download: URLDownload? = null
                    // A destination file selects a file download. Without one, download stays null
                    // and the memory download below is created instead.
                    request.destinationFile?.let { destinationFile ->
                        download = queue.urlDownloadFactory.downloadToFile(
                            request.url,
                            destinationFile
                        )
                    }

                    if (download == null) {
                        download = queue.urlDownloadFactory.downloadToMemory(request.url)
                    }

                    download!!.requestMethod = request.method

                    request.headers?.let { headers ->
                        for ((key, value) in headers) {
                            download!!.setRequestHeader(key, value)
                        }
                    }

                    // The content type goes through the URLDownloadExtensionsKt helper rather than
                    // a direct property on the download.
                    request.contentType?.let { contentType ->
                        URLDownloadExtensionsKt.setContentType(download!!, contentType)

                    }

                    request.bytesToUpload?.let { bytesToUpload ->
                        download!!.bytesToUpload = bytesToUpload
                    }

                    request.timeoutInMilliseconds?.let { timeoutInMilliseconds ->
                        download!!.callTimeout = timeoutInMilliseconds
                    }

                    request.maxRetryCount?.let { maxRetryCount ->
                        download!!.maxRetryCount = maxRetryCount
                    }

                    download!!.listener = object : URLDownload.Listener() {
                        override fun onCompletion(
                            download: URLDownload,
                            success: Boolean,
                            exception: Exception?
                        ) {
                            // Cleared first so that a later dispose has nothing to cancel for a
                            // download that already completed.
                            cancelable = null
                            // A result that arrives after disposal is dropped instead of being
                            // emitted.
                            if (!emitter.isDisposed) {
                                if (success) {
                                    emitter.onSuccess(
                                        if (request.destinationFile != null) UrlDownloadResponse.File.make(
                                            download
                                        ) else UrlDownloadResponse.Memory.make(download)
                                    )
                                } else {
                                    // When the download reports no exception, a generic one naming
                                    // the URL is used, so DownloadError always carries a cause.
                                    emitter.onError(
                                        DownloadError(
                                            request.url,
                                            exception
                                                ?: Exception("Download failed: " + request.url)
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // Every setting and the listener are applied above, before the download is
                    // handed to the queue.
                    queue.queueDownload(download!!, request.prioritized)
                    cancelable = download
                }.doOnDispose {
                    // Runs on disposal. It does nothing if the download finished or was never
                    // queued.
                    cancelable?.cancel()
                }
            }
        }
    }
}
