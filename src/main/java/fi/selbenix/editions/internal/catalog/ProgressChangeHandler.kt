/*
 * Listens to local download broadcasts for one issue UUID and turns them into
 * DownloadProgressListener calls. It keeps the first positive expected byte count of a download,
 * so that progress and completion report a stable total, and resets it at start, at completion and
 * at the end. Ready, open-failed and stopped broadcasts end the download through the downloadEnded
 * callback. Once downloadWasCanceled is called, every broadcast is ignored.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.StringKt

import java.util.UUID

internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val downloadEnded: () -> Unit
) : BroadcastReceiver() {

    /**
     * Shared with the coordinator's downloader callbacks, which also read and set it, so only the
     * first failure report reaches the listener.
     */
    var notifiedError: Boolean = false
    private var canceled = false
    private var expectedTotalBytes: Long = 0L

    /**
     * Each access builds a new filter with the six actions handled in onReceive.
     */
    companion object {
        @JvmStatic
        val progressFilter: IntentFilter
            get() =
                IntentFilter("IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE").also {
                    it.addAction("IssueDownloader-Action-ISSUE_OPEN_FAILED")
                    it.addAction("IssueDownloader-Action-ISSUE_READY")
                    it.addAction("IssueDownloader-Action-STOPPED")
                    it.addAction("IssueDownloader-Action-DOWNLOAD_STARTING")
                    it.addAction("IssueDownloader-Action-DOWNLOAD_COMPLETED")
                }
    }

    /**
     * Runs the owner's cleanup, which unregisters this receiver, and then clears the stored total.
     */
    private fun onDownloadEnded() {
        downloadEnded()
        expectedTotalBytes = 0L
    }

    fun downloadWasCanceled() {
        canceled = true
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (canceled) return
        val action = intent.action
        val uuid = UUID.fromString(intent.getStringExtra("IssueDownloader-Extra-UUID"))
        // Broadcasts for other issues can reach this receiver and are dropped here.
        if (issueId != uuid) return

        Log.verbose { "issue id: $uuid, action: $action" }

        when (action) {
            "IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE" -> {
                // Progress arrives as a whole percentage; for example, 45 becomes 0.45.
                val intProgress =
                    intent.getIntExtra("IssueDownloader-Extra-PROGRESS", 0)
                val progressDownloadedBytes =
                    intent.getFloatExtra("IssueDownloader-Extra-PROGRESS_DOWNLOADED_BYTES", 0F)
                val progressExpectedBytes =
                    intent.getFloatExtra("IssueDownloader-Extra-PROGRESS_EXPECTED_BYTES", 0F)

                // Only the first positive expected size is kept, so a later, different value
                // leaves the reported total unchanged; for example, 2.0E7 followed by 2.1E7 keeps
                // 20000000.
                if (expectedTotalBytes == 0L && progressExpectedBytes > 0F) {
                    expectedTotalBytes = progressExpectedBytes.toLong()
                }

                listener.editionDownloadProgress(
                    uuid,
                    intProgress / 100f,
                    progressDownloadedBytes.toLong(),
                    expectedTotalBytes,
                    false
                )
            }
            "IssueDownloader-Action-DOWNLOAD_COMPLETED" -> {
                // Completion reports the stored total as both the downloaded and the expected
                // bytes, or 0 and 0 if no positive size was seen.
                listener.editionDownloadProgress(
                    uuid,
                    1f,
                    expectedTotalBytes,
                    expectedTotalBytes,
                    true
                )
                expectedTotalBytes = 0L
            }
            "IssueDownloader-Action-ISSUE_READY" -> {
                // Ending first unregisters this receiver and may start the next queued download,
                // both before the listener hears of success.
                onDownloadEnded()
                listener.editionDidDownload(uuid)
            }
            "IssueDownloader-Action-ISSUE_OPEN_FAILED" -> {
                onDownloadEnded()

                // The message passes through StringKt.ifNotNullOrBlank; when that yields null, the
                // listener gets a null exception.
                val errorDescription =
                    StringKt.ifNotNullOrBlank(intent.getStringExtra("IssueDownloader-Extra-MESSAGE"))
                val exception = errorDescription?.let(::Exception)

                if (!notifiedError) {
                    listener.editionDidFailDownload(uuid, exception)
                    notifiedError = true
                }
            }
            "IssueDownloader-Action-STOPPED" -> {
                // A stop ends the download without any listener call.
                onDownloadEnded()
            }
            "IssueDownloader-Action-DOWNLOAD_STARTING" -> {
                // A new start clears any total left from an earlier attempt.
                expectedTotalBytes = 0L
                listener.editionWillStartDownload(uuid)
            }
        }
    }
}
