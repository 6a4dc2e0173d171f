/*
 * Runs a conditional download against a stored ETag and classifies its outcome. The delegate
 * supplies the previous ETag, which is sent as If-None-Match. The delegate then receives the new
 * ETag on success and a result on completion. Only one download runs per instance at a time,
 * because repeat calls are ignored until the listener fires.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

class EtagDownload(
    private val download: URLDownload,
    private val downloadQueue: IUrlDownloadQueue,
) {
    interface Delegate {
        var etag: String?

        fun onDownloadCompleted(
            download: URLDownload,
            result: Result,
        )
    }

    enum class Result {
        SUCCESS,
        NOT_MODIFIED,
        FAILED,
    }

    private var isDownloading = false

    fun download(delegate: Delegate) {
        // A call made while a download is still running is dropped without notifying the delegate.
        if (isDownloading) return

        val etag = delegate.etag
        download.setRequestHeader("If-None-Match", etag)
        download.setCanTryResume(false)

        download.listener =
            object : URLDownload.Listener() {

                override fun onCompletion(
                    download: URLDownload,
                    success: Boolean,
                    e: Exception?,
                ) {
                    // The flag is cleared before the delegate is called, so the delegate may start
                    // a new download.
                    isDownloading = false

                    val result = result(download, success)

                    if (result == Result.SUCCESS) {
                        // The ETag is only replaced on SUCCESS, so a 304 keeps the previous value.
                        delegate.etag = download.etag
                    }

                    if (result == Result.FAILED) {
                        Log.error(e ?: Exception("Unknown error in download. HTTP status code: ${download.httpStatusCode}"))
                    }

                    delegate.onDownloadCompleted(download, result)
                }
            }

        isDownloading = true
        downloadQueue.queueDownload(download)
    }

    companion object {
        fun result(
            download: URLDownload,
            isInputStreamComplete: Boolean,
        ): Result {
            // For example, 206 with a complete stream gives SUCCESS, 304 gives NOT_MODIFIED, and
            // 200 with an incomplete stream gives FAILED.
            val success =
                download.httpStatusCode in listOf(200, 206) &&
                    isInputStreamComplete
            val notModified = download.httpStatusCode == 304

            return when {
                success -> Result.SUCCESS
                notModified -> Result.NOT_MODIFIED
                else -> Result.FAILED
            }
        }
    }
}
