/*
 * Fires impression beacon URLs through a pluggable callback. The factory builds a poster whose
 * callback queues a fire-and-forget download for each URL.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class ImpressionBeaconPoster(
    private val callBeacon: (URL) -> Unit,
) {
    fun postToBeacons(beacons: List<URL>) {
        // The callback runs once per URL in list order; duplicates are called again.
        beacons.forEach { callBeacon(it) }
    }

    companion object {
        fun makeURLDownloading(downloadQueue: IUrlDownloadQueue): ImpressionBeaconPoster =
            ImpressionBeaconPoster { url ->
                val download = URLDownload(url, null)
                // The completion handler is empty, so beacon results and errors are discarded.
                download.listener =
                    object : URLDownload.Listener() {

                        override fun onCompletion(
                            download: URLDownload,
                            success: Boolean,
                            e: Exception?,
                        ) {
                        }
                    }
                downloadQueue.queueDownload(download)
            }
    }
}
