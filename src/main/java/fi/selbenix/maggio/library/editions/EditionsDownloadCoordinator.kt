package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * EditionsDownloadCoordinator is responsible for managing downloads of editions in the Library.
 * it communicates with the `EditionPresenter` and `DownloadedEditionsManager` to ensure
 * editions can be downloaded, cancelled, and their progress observed.
 *
 * This class also exposes `SharedFlow`s allowing observers to react to changes in download states,
 * progress, errors and requests to open editions.
 *
 * This class delegates the cancellation of downloads to the `EditionPresenter` and clean up of files
 * to `DownloadedEditionsManager`
 *
 * @property editionPresenter Used for downloading and cancelling editions.
 * @property downloadedEditionsManager Responsible for cleaning up downloaded editions.
 * @property scope Coroutine scope used to run background tasks such as flow emission.
 *
 * See also [EditionDownloadInformation] and [EditionDownloadState]
 */
class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    private val downloadedEditionsManager: DownloadedEditionsManager,
    private val scope: CoroutineScope
) : DownloadProgressListener {

    /**
     * One flag for all downloads: each successful download() call overwrites it, and it is read
     * only when a download completes.
     */
    private var openEditionAfterDownload = false
    private val mutableActiveDownloads: MutableMap<UUID, EditionDownloadInformation> =
        mutableMapOf()
    /**
     * A read-only view of the live map, not a copy, so it reflects later changes.
     */
    val activeDownloads: Map<UUID, EditionDownloadInformation> get() = mutableActiveDownloads
    private val cancelables: MutableMap<UUID, Cancelable> = mutableMapOf()

    /**
     * No replay and no buffer, so emit suspends until every current collector takes the snapshot,
     * and a collector that subscribes later gets nothing until the next change.
     */
    private val mutableActiveDownloadsFlow: MutableSharedFlow<Map<UUID, EditionDownloadInformation>> =
        MutableSharedFlow()

    /**
     * Emits a snapshot of active edition downloads when their progress or state is updated.
     */
    val activeDownloadsFlow = mutableActiveDownloadsFlow.asSharedFlow()

    private val mutableOpenEditionRequestFlow: MutableSharedFlow<EditionOpenInformation> =
        MutableSharedFlow()
    /**
     * Emits the requested edition information that should be opened after completed download.
     */
    val openEditionRequestFlow = mutableOpenEditionRequestFlow.asSharedFlow()

    private val mutableErrorFlow = MutableSharedFlow<EditionDownloadError>()
    /**
     * Emits an [EditionDownloadError] when an edition download fails.
     */
    val errorFlow = mutableErrorFlow.asSharedFlow()

    /**
     * Initiates the download of an edition. Optionally, open the edition when download is completed
     * by setting a page to open [pageToOpen].
     * @param edition the edition to download
     * @param pageToOpen page which will be displayed in the edition after download
     */
    fun download(edition: Edition, pageToOpen: Int? = null) {
        // When the presenter returns no cancelable, nothing is tracked and observers get no
        // update.
        val cancelable = editionPresenter.downloadEdition(edition, this) ?: return

        // If we already have some downloads, we are not interested in opening this edition after download
        openEditionAfterDownload = mutableActiveDownloads.isEmpty()
        cancelables[edition.id] = cancelable
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition,
            -1f,
            EditionDownloadState.DOWNLOADING,
            pageToOpen
        ) {
            cancelDownload(edition)
        }
        // Emission suspends, so it runs in the scope instead of blocking this non-suspending call.
        scope.launch {
            notifyActiveDownloads()
        }
    }

    /**
     * Cancels a specific ongoing edition download and removes associated cancelable.
     *
     * @param edition the edition whose download is to be canceled.
     */
    private fun cancelDownload(edition: Edition) {
        scope.launch {
            cancel(edition)
        }
    }

    /**
     * Called when preparing for offline access is complete.
     * Emits final edition download information, removes it from active downloads,
     * and optionally emits an openEdition request if [openEditionAfterDownload] is true.
     */
    override fun editionDidDownload(edition: Edition) {
        launchWithOuterScope(scope) {
            // Read before the entry is replaced, because the COMPLETED entry carries no page.
            val pageToOpen = mutableActiveDownloads[edition.id]?.pageToOpen
            mutableActiveDownloads[edition.id] = EditionDownloadInformation(
                edition,
                1f,
                EditionDownloadState.COMPLETED
            ) { }
            // COMPLETED is emitted before the removal so observers see the final state before the
            // entry disappears.
            notifyActiveDownloads()
            cancelables.remove(edition.id)
            mutableActiveDownloads.remove(edition.id)
            notifyActiveDownloads()
            // Checked at completion time, so a cancelOpenEditionAfterDownload() call made during
            // the download suppresses the open request.
            if (openEditionAfterDownload) {
                mutableOpenEditionRequestFlow.emit(EditionOpenInformation(edition, pageToOpen))
            }
        }
    }

    /**
     * Called when an edition download fails. Emits an [EditionDownloadError],
     * marks the edition as failed, and removes it from the active download collection.
     */
    override fun editionDidFailDownload(edition: Edition, e: Throwable?) {
        downloadFailed(edition, e)
    }

    /**
     * Hook for download cancellation. Currently not implemented.
     */
    override fun editionDownloadCanceled(edition: Edition) {

    }

    /**
     * Updates active download information to reflect progress or preparation state.
     * Triggers notification to observers and logs updated progress.
     *
     * @param edition The edition being updated.
     * @param progress Download progress between 0.0 and 1.0.
     * @param preparing True if the edition is being prepared for offline access.
     */
    override fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        preparing: Boolean,
        bytesDownloaded: Long,
        bytesTotal: Long
    ) {
        // Once preparing for presentation, the cancel action does nothing.
        val onCancel = if (preparing) ({}) else ({ cancelDownload(edition) })
        val state = if (preparing)
            EditionDownloadState.PREPARING_FOR_PRESENTATION
        else EditionDownloadState.DOWNLOADING
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition,
            progress,
            state,
            mutableActiveDownloads[edition.id]?.pageToOpen,
            onCancel
        )
        Log.debug("Updating download information from download: $progress")
        scope.launch {
            notifyActiveDownloads()
        }
    }

    /**
     * Called when a download is about to start. Adds the edition to the active downloads.
     * Emits to its observers and enables cancellation.
     */
    override fun editionWillStartDownload(edition: Edition) {
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition,
            0f,
            EditionDownloadState.DOWNLOADING,
            mutableActiveDownloads[edition.id]?.pageToOpen
        ) { cancelDownload(edition) }
        scope.launch {
            notifyActiveDownloads()
        }
    }

    /**
     * Notifies observers of the current active downloads.
     */
    private suspend fun notifyActiveDownloads() {
        // Copied so an emitted snapshot does not change when the map is mutated after emission.
        val snapshot = mutableActiveDownloads.toMap()
        mutableActiveDownloadsFlow.emit(snapshot)
    }

    /**
     * Suspends and cancels the ongoing download for a given edition. Updates [EditionDownloadInformation]
     * with [EditionDownloadState.CANCELLED]. Cleans up internal states and delegates file deletion
     * to [DownloadedEditionsManager]
     */
    suspend fun cancel(edition: Edition) {
        // A missing cancelable makes this a no-op, so cancelling an edition that is not tracked
        // still emits CANCELLED and deletes files.
        cancelables[edition.id]?.cancel()
        cancelables.remove(edition.id)
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition,
            0f,
            EditionDownloadState.CANCELLED
        ) { }
        // CANCELLED is emitted before the removal, as with completion and failure.
        notifyActiveDownloads()
        mutableActiveDownloads.remove(edition.id)
        notifyActiveDownloads()
        // The deletion result is ignored.
        downloadedEditionsManager.deleteEdition(edition.id) {}
    }

    /**
     * Prevents the edition from being opened when the current download completes.
     */
    fun cancelOpenEditionAfterDownload() {
        openEditionAfterDownload = false
    }


    private fun downloadFailed(edition: Edition, e: Throwable?) {
        scope.launch {
            // The error is emitted before the FAILED state, so error observers hear first.
            mutableErrorFlow.emit(EditionDownloadError(edition, e))
            mutableActiveDownloads[edition.id] =
                EditionDownloadInformation(edition, 1f, EditionDownloadState.FAILED) {}
            notifyActiveDownloads()
            cancelables.remove(edition.id)
            mutableActiveDownloads.remove(edition.id)
            notifyActiveDownloads()
        }
    }

}
