/*
 * Models the states of an asynchronous download: byte progress, a completed typed response, or
 * failure; the Nothing-typed cases fit any response type.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadResponse

sealed interface AsyncDownloadEvent<out T : UrlDownloadResponse> {
    data class Progress(val downloadedBytes: Long, val expectedTotalBytes: Long) : AsyncDownloadEvent<Nothing>

    data class Completed<T : UrlDownloadResponse>(val response: T) : AsyncDownloadEvent<T>

    data class Failed(val error: Exception?) : AsyncDownloadEvent<Nothing>
}
