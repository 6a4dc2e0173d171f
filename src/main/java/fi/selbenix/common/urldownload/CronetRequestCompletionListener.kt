package fi.selbenix.common.urldownload

/** Told when a Cronet request of a download has finished or has been canceled. */
interface CronetRequestCompletionListener {
    fun onDownloadCompleted(downloadCompleted: URLDownload)

    fun onCancelCompleted(download: URLDownload)
}
