/*
 * Runs issue downloads one at a time. The first request starts at once through the provided
 * IssueDownloader, and later requests wait in a first-in, first-out queue until the active
 * download is cleaned up. Each download pairs a ProgressChangeHandler, registered as a local
 * broadcast receiver while the download is active, with downloader callbacks. Both send the end of
 * a download into cleanDownload, which unregisters the receiver, drops the entry and starts the
 * next queued download. The map and the queue have no locking of their own.
 */
package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID

/**
 * Asynchronously downloads issues of the magazine, with support for chained downloads and progress updates
 */
internal class IssueDownloadCoordinator(context: Context, private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>) {

    /**
     * Receives every notification for one download, keyed by its UUID. Failure is reported at most
     * once per download, because both the handler and the downloader callbacks check and set the
     * shared notifiedError flag.
     */
    interface DownloadProgressListener {
        fun editionWillStartDownload(uuid: UUID)
        fun editionDownloadProgress(uuid: UUID, progress: Float, downloadedBytes: Long, totalBytes: Long, complete: Boolean)
        fun editionDidDownload(uuid: UUID)
        fun editionDidFailDownload(uuid: UUID, exception: Throwable?)
        fun editionDownloadCanceled(uuid: UUID)
    }

    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Holds the active download. continueDownloads starts nothing while this map is non-empty.
     */
    private val downloadingIssues = mutableMapOf<UUID, Download>()
    /**
     * Downloads waiting their turn, taken from the front.
     */
    private val queue = mutableListOf<Download>()

    /**
     * Read from the provider on every access, so when it yields null, startDownload reports a
     * failure instead of downloading.
     */
    private val issueDownloader: IssueDownloader?
        get() = issueDownloaderProvider.get()

    class Download(
        val uuid: UUID,
        val downloadValues: ContentValues,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit
    ) : Cancelable {
        override var isCanceled: Boolean = false
            private set

        override fun cancel() {
            isCanceled = true
            cancelFunction()
        }
    }

    /**
     * A second request for the same UUID, while the first is active or queued and not canceled,
     * gets the first Download back, and the new listener is never attached.
     */
    fun downloadIssue(uuid: UUID, values: ContentValues, listener: DownloadProgressListener): Cancelable {
        val download =
            downloadingIssues[uuid] ?: queue.firstOrNull { it.uuid == uuid }
        if (download != null && !download.isCanceled) {
            return download
        }

        // The handler's end callback cleans up this download, which in turn starts the next queued
        // one.
        val progressChangeHandler = ProgressChangeHandler(uuid, listener) { cleanDownload(uuid) }

        val callbacks = object : IssueDownloader.DownloadCallbacks {
            // Set when the downloader reports the issue ready, so a later finish without
            // cancellation is not treated as a failure.
            var onIssueReadyReceived = false

            override fun onIssueReady(uuid: UUID, reader: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }

                // A finish that is neither canceled nor preceded by onIssueReady counts as a
                // failure. An example is the posted call from startDownload when no downloader
                // exists: it carries a null error and is reported with the generic exception.
                if (!onIssueReadyReceived && !cancelled) {
                    cleanDownload(uuid)
                    if (!progressChangeHandler.notifiedError) {
                        progressChangeHandler.notifiedError = true
                        listener.editionDidFailDownload(
                            uuid,
                            error ?: Exception("Download completed with an unknown error")
                        )
                    }
                }
            }
        }

        // Any active or queued download sends the new one to the back of the queue, so two never
        // run at once.
        val issueIsChainedToPreviousDownload = downloadingIssues.isNotEmpty() || queue.isNotEmpty()

        // Marks the handler canceled first, so broadcasts from the stopping download are ignored
        // and the listener hears only editionDownloadCanceled.
        val downloadCancel = {
            progressChangeHandler.downloadWasCanceled()
            issueDownloader?.cancelDownload(uuid, false)
            cleanDownload(uuid)
            listener.editionDownloadCanceled(uuid)
        }

        val newDownload = Download(uuid, values, callbacks, progressChangeHandler, downloadCancel)

        if (issueIsChainedToPreviousDownload) {
            queue.add(newDownload)
        } else {
            startDownload(newDownload)
        }

        // If the new download was queued while nothing is active, this starts the front of the
        // queue. After a direct start the map is non-empty and this does nothing.
        if (downloadingIssues.isEmpty()) {
            continueDownloads()
        }

        return newDownload
    }

    private fun startDownload(download: Download) {
        // Registered before the download begins, so early progress broadcasts are not missed.
        // Queued downloads are only registered once they reach this point.
        broadcastManager.registerReceiver(download.progressChangeHandler, ProgressChangeHandler.progressFilter)
        downloadingIssues[download.uuid] = download
        val downloader = issueDownloader
        if (downloader == null) {
            // Posted, so the caller holds the returned download before it is reported as failed.
            Handler(Looper.getMainLooper()).post {
                download.downloadCallbacks.onDownloadProcessFinished(download.uuid, false, null)
            }
            return
        }
        downloader.download(download.uuid, download.downloadValues, download.downloadCallbacks)
    }

    /**
     * Can run more than once for one UUID, for example from the handler and from a cancel. Later
     * calls find nothing to remove and only retry continueDownloads.
     */
    private fun cleanDownload(uuid: UUID) {
        downloadingIssues[uuid]?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            downloadingIssues.remove(uuid)
        }
        // Covers canceling a download that is still waiting in the queue.
        queue.firstOrNull { it.uuid == uuid }?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            queue.remove(it)
        }
        // Moves the queue forward after every cleanup.
        continueDownloads()
    }

    private fun continueDownloads() {
        if (downloadingIssues.isNotEmpty()) {
            return
        }
        // There are no downloads going on, lets start
        queue.firstOrNull()?.let { nextDownload ->
            queue.remove(nextDownload)
            startDownload(nextDownload)
        }
    }
}
