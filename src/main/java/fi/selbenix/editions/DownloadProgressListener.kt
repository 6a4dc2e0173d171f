/*
 * Callbacks that report one edition download's start, progress, completion, failure or
 * cancellation; progress also tells whether it is still preparing and gives byte counts.
 */
package fi.selbenix.editions

/**
 * Follows one edition download started with [EditionPresenter.downloadEdition].
 */
interface DownloadProgressListener {
    fun editionWillStartDownload(edition: Edition)
    fun editionDownloadProgress(edition: Edition, progress: Float, isPreparing: Boolean, downloadedBytes: Long, expectedTotalBytes: Long)
    fun editionDidDownload(edition: Edition)
    fun editionDidFailDownload(edition: Edition, throwable: Throwable?)
    fun editionDownloadCanceled(edition: Edition)
}
