/*
 * Downloads editions and turns downloaded ones into an Intent that is returned or started.
 * Downloads go through IssueDownloadCoordinator and are tracked by edition id in
 * downloadOperations, so a repeated request for a running download gets the existing Cancelable
 * back. Opening asks the IssueDownloader to prepare the issue; while that runs, the edition's
 * callback sits in issueDownloaderListeners, which makes a second open of the same id fail. The
 * overloads that take an index save a reading position first and then delegate to the plain
 * versions.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.reader.editions.ReadingProgressStore

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class EditionPresenterImpl(
    context: Context,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
    var spreadSelectionFrameColor: Int = 0x3B79BF
) : EditionPresenter {
    /**
     * Holds the per-edition position written by the index overloads before an edition is opened.
     */
    private val progressStore: ReadingProgressStore = ReadingProgressStore(context)
    private val editionDownloadCoordinator: IssueDownloadCoordinator = IssueDownloadCoordinator(context, issueDownloaderProvider)
    /**
     * One callback per edition id that is being opened. Its presence rejects a second open, and
     * both callbacks remove it.
     */
    private val issueDownloaderListeners = mutableMapOf<UUID, IssueDownloader.DownloadCallbacks>()
    /**
     * Active downloads keyed by edition id. Entries are removed on success, failure or cancel, and
     * a canceled entry left here is replaced by the next request.
     */
    private val downloadOperations = mutableMapOf<UUID, Cancelable>()

    override fun getOpenEditionIntent(
        edition: Edition,
        index: Int,
        onIntentReady: (Intent?, OpenError?) -> Unit
    ) {
        // Stores one less than the given index, so index 3 is saved as 2 before the edition is
        // opened.
        progressStore.storeCurrentIndex(edition.id, index - 1)
        getOpenEditionIntent(edition, onIntentReady)
    }

    override fun openEdition(
        edition: Edition,
        context: Context,
        index: Int,
        onFinishedOpening: (OpenError?) -> Unit
    ) {
        progressStore.storeCurrentIndex(edition.id, index - 1)
        openEdition(edition, context, onFinishedOpening)
    }

    /**
     * Suspends until the download ends. It resumes normally on success, throws the failure's
     * throwable (or a generic Exception when that is null), and throws CancellationException when
     * the download is canceled. Progress events are ignored.
     */
    suspend fun downloadEdition(edition: Edition) = suspendCoroutine { continuation ->
        downloadEdition(edition, object : DownloadProgressListener {
            override fun editionWillStartDownload(edition: Edition) {}
            override fun editionDownloadProgress(edition: Edition, progress: Float, isPreparing: Boolean, downloadedBytes: Long, expectedTotalBytes: Long) {}
            override fun editionDidDownload(edition: Edition) {
                continuation.resume(Unit)
            }
            override fun editionDidFailDownload(edition: Edition, throwable: Throwable?) {
                continuation.resumeWithException(throwable ?: Exception("Unknown error"))
            }
            override fun editionDownloadCanceled(edition: Edition) {
                continuation.resumeWithException(CancellationException())
            }
        })
    }

    /**
     * Packs the edition's identity, versions, title, tags and free flag into ContentValues, with
     * the id as its string form. Both the coordinator and the downloader receive these values.
     */
    private fun downloadValuesFromEdition(edition: Edition): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("package_version", edition.packageVersion)
        contentValues.put("metadata_version", edition.metadataVersion)
        contentValues.put("name", edition.title)
        contentValues.put("product_name", edition.productName)
        contentValues.put("guid", edition.id.toString())
        contentValues.put("is_available_free", edition.isFree)
        contentValues.put("product_tag", edition.productTag)
        contentValues.put("organization_tag", edition.organizationTag)
        return contentValues
    }

    /**
     * Read from the provider on every access and may be null.
     */
    private val issueDownloader: IssueDownloader?
        get() = issueDownloaderProvider.get()

    override fun downloadEdition(
        edition: Edition,
        progressListener: DownloadProgressListener
    ): Cancelable? {
        val uuid = edition.id
        val onDiskData = onDiskEditionsProvider.onDiskEditions[uuid]
        val currentOperation = downloadOperations[uuid]
        // A running download for the same id is returned as is, and the new listener is not
        // attached to it.
        if (currentOperation != null && !currentOperation.isCanceled) {
            return currentOperation
        }

        // An edition already on disk and ready gets no new download. The listener gets a failure
        // and the caller gets null.
        if (onDiskData != null && onDiskData.isReadyToBePreparedForPresentation) {
            progressListener.editionDidFailDownload(edition, Exception("Edition $uuid is already downloaded"))
            return null
        }

        val contentValues = downloadValuesFromEdition(edition)
        val operation = editionDownloadCoordinator.downloadIssue(
            uuid,
            contentValues,
            object : IssueDownloadCoordinator.DownloadProgressListener {
                override fun editionWillStartDownload(uuid: UUID) {
                    Log.debug { "edition id: $uuid" }
                    progressListener.editionWillStartDownload(edition)
                }
                override fun editionDownloadProgress(uuid: UUID, progress: Float, downloadedBytes: Long, expectedTotalBytes: Long, isPreparing: Boolean) {
                    Log.verbose { "edition id: $uuid, progress: $progress, downloaded bytes: $downloadedBytes, expected total bytes: $expectedTotalBytes, is being prepared for presentation: $isPreparing" }
                    progressListener.editionDownloadProgress(edition, progress, isPreparing, downloadedBytes, expectedTotalBytes)
                }
                override fun editionDidDownload(uuid: UUID) {
                    Log.debug { "edition id: $uuid" }
                    downloadOperations.remove(uuid)
                    // The success notification runs inside the refresh callback, so the on-disk
                    // data is refreshed before the listener hears of the download.
                    onDiskEditionsProvider.refresh {
                        progressListener.editionDidDownload(edition)
                    }
                }
                override fun editionDidFailDownload(uuid: UUID, throwable: Throwable?) {
                    Log.debug { "edition id: $uuid, exception: $throwable" }
                    downloadOperations.remove(uuid)
                    progressListener.editionDidFailDownload(edition, throwable)
                }
                override fun editionDownloadCanceled(uuid: UUID) {
                    Log.debug { "edition id: $uuid" }
                    downloadOperations.remove(uuid)
                    progressListener.editionDownloadCanceled(edition)
                }
            }
        )
        downloadOperations[uuid] = operation
        return operation
    }

    /**
     * Builds the open Intent without starting it. A null Intent always comes with an OpenError,
     * and a non-null one comes with null.
     */
    override fun getOpenEditionIntent(
        edition: Edition,
        onIntentReady: (Intent?, OpenError?) -> Unit
    ) {
        val uuid = edition.id
        val downloadedEdition = downloadedEditionsProvider.isEditionDownloaded(edition.id)
        if (!downloadedEdition) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }
        // Only one open per edition id may run at a time, and that open can come from this method
        // or from openEdition.
        if (issueDownloaderListeners[uuid] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val callback = object : IssueDownloader.DownloadCallbacks {
            // Tells onDownloadProcessFinished whether onIssueReady already reported a result, so
            // the caller is not notified twice.
            var onIssueReadyReceived = false
            override fun onIssueReady(
                uuid: UUID,
                intent: Intent?
            ) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                if (intent == null) {
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    // The product tag and the spread selection colour travel to the reader as
                    // Intent extras.
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    onIntentReady(intent, null)
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, throwable: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $throwable" }
                // Once onIssueReady has reported, finishing only cleans up. A cancel before it
                // reports nothing to the caller.
                if (!onIssueReadyReceived) {
                    if (!cancelled) {
                        onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                        Log.error("Error opening edition: $throwable")
                    }
                }
                issueDownloaderListeners.remove(uuid)
            }
        }

        // Registered before download is called, so a repeat open made during the download is
        // already rejected.
        issueDownloaderListeners[uuid] = callback
        val contentValues = downloadValuesFromEdition(edition)
        // If this expression yields null, for example when no downloader is available, the
        // callback runs as a non-canceled finish without a ready Intent, and the caller receives
        // EDITION_OPENING_ERROR.
        issueDownloader?.download(uuid, contentValues, callback) ?: callback.onDownloadProcessFinished(uuid, false, null)
    }

    /**
     * Same checks and callback flow as getOpenEditionIntent, but on success it starts the activity
     * itself and reports only an error or null.
     */
    override fun openEdition(
        edition: Edition,
        context: Context,
        onFinishedOpening: (OpenError?) -> Unit
    ) {
        val uuid = edition.id
        val downloadedEdition = downloadedEditionsProvider.isEditionDownloaded(edition.id)
        if (!downloadedEdition) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }
        if (issueDownloaderListeners[uuid] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val callback: IssueDownloader.DownloadCallbacks = object : IssueDownloader.DownloadCallbacks {
            var onIssueReadyReceived = false
            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
                if (intent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    // Starting an activity from a Context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val title = edition.title
                    val productTag = edition.productTag
                    // Records the title, product tag and id in the error-reporting breadcrumbs
                    // before the reader starts.
                    RichieErrorReporting.addBreadcrumb("Opening Edition, title: '$title', product tag: '$productTag', id: '${edition.id}'")
                    context.startActivity(intent)
                    // Success is reported only after startActivity has returned.
                    onFinishedOpening(null)
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, throwable: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $throwable" }
                if (!onIssueReadyReceived) {
                    if (!cancelled) {
                        onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                        Log.error("Error opening edition: $throwable")
                    }
                }
                issueDownloaderListeners.remove(uuid)
            }
        }
        issueDownloaderListeners[uuid] = callback
        val contentValues = downloadValuesFromEdition(edition)
        // As in getOpenEditionIntent, a null result here turns into EDITION_OPENING_ERROR through
        // the callback.
        issueDownloader?.download(uuid, contentValues, callback) ?: callback.onDownloadProcessFinished(uuid, false, null)
    }
}
