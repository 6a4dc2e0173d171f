package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

/** A queue that runs URL downloads, at most a set number at a time. */
interface IUrlDownloadQueue {
    val urlDownloadFactory: UrlDownloadFactory

    fun queueDownload(download: URLDownload)

    /** A prioritized download goes to the front of the queue. */
    fun queueDownload(download: URLDownload, prioritize: Boolean)

    /** Cancels the queued downloads of the same URL, then queues this one first. */
    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)

    fun cancelAllDownloads()

    fun setMaxConcurrentDownloads(maxConcurrency: Int)
}
