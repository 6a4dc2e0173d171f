package fi.selbenix.editions.internal.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.InternalAccessor
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.IssueDownloaderConfigProvider
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.LibraryIssue
import fi.selbenix.editions.reader.TarKeyStore
import fi.selbenix.editions.reader.loading.CryptorDataProcessor
import fi.selbenix.editions.reader.loading.DataProcessor
import fi.selbenix.rxjava.disposables.Disposable

import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Downloads an edition's issue (download info, metadata and archive, through the reader's
 * [LibraryIssue]) into its own directory under the issues cache directory, and prepares a
 * downloaded issue for the reader.
 *
 * One [download] call serves both jobs: an issue that is not on disk is downloaded first; once it
 * is ready to be prepared for presentation it is prepared, and every caller waiting on that issue
 * gets [DownloadCallbacks.onIssueReady] with the reader intent. When the whole load has ended
 * (or failed, or was cancelled) the callers get [DownloadCallbacks.onDownloadProcessFinished].
 *
 * Progress goes out as local broadcasts with the "IssueDownloader-Action-*" actions and the
 * "IssueDownloader-Extra-*" extras (see ProgressChangeHandler). Main thread only.
 */
internal class IssueDownloader(
    private val context: Context,
    private val storageLocation: StorageOption,
    private val configProvider: IssueDownloaderConfigProvider,
    private val eventListener: EventListener,
    private val errorHandler: ErrorHandler,
    private val maggioConfigurator: MaggioConfigurator,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadInfoProvider: EditionsDownloadInfoProvider,
    private val analyticsListener: AnalyticsListener?,
) {
    /**
     * Told about each stage of an issue's download and processing. The edition is the row of
     * values given to [download].
     */
    interface EventListener {
        fun onProcessingCompleted(edition: ContentValues)
        fun onProcessingStopped(edition: ContentValues)
        fun onProcessingResumed(edition: ContentValues)
        fun onDownloadCompleted(edition: ContentValues, downloadId: Long)
        fun onDownloadBegan(edition: ContentValues)
        fun onDownloadedIssueIsReadyToRead(edition: ContentValues)
        fun onDownloadResumed(edition: ContentValues)
        fun onDownloadFailed(edition: ContentValues)
        fun onDownloadCancelled(edition: ContentValues)
    }

    /**
     * Told about every error that ends a download or an opening.
     */
    fun interface ErrorHandler {
        fun onError(edition: ContentValues, error: Throwable)
    }

    /**
     * Lets the host adjust the reader before a prepared issue is handed out for reading.
     */
    fun interface MaggioConfigurator {
        fun configure(editionsReader: EditionsReader)
    }

    /**
     * Callbacks of one [download] call.
     */
    interface DownloadCallbacks {
        /**
         * The issue is ready to be read; [intent] opens it in the reader, or is null when the
         * reader could not make one.
         */
        fun onIssueReady(uuid: UUID, intent: Intent?)

        /**
         * The load has ended: normally (no error, not cancelled), cancelled, or with [error].
         */
        fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?)
    }

    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val fsExecutor: Executor = ExecutorPool.INSTANCE.fsExecutor
    private val tarKeyStore: TarKeyStore by lazy { TarKeyStore(context) }

    /** Running downloads and openings, by issue id. */
    private val jobs = mutableMapOf<UUID, IssueJob>()

    private var nextDownloadId = 1L

    private val editionsReader: EditionsReader
        get() = EditionsReader.getInstance()

    /**
     * Downloads the issue with [uuid] if it is not on disk, and prepares it for reading. A second
     * call for an issue that is already being handled joins the running job.
     */
    fun download(uuid: UUID, values: ContentValues, callbacks: DownloadCallbacks) {
        Assertions.assertMainThread()
        jobs[uuid]?.let { job ->
            job.callbacks.add(callbacks)
            return
        }

        val basePath = DataStorage.issueDownloadDir(context, storageLocation, uuid.toString())
        if (basePath == null) {
            val error = Exception("No storage available for issue $uuid")
            errorHandler.onError(values, error)
            callbacks.onDownloadProcessFinished(uuid, false, error)
            return
        }

        val job = IssueJob(uuid, ContentValues(values), basePath)
        job.callbacks.add(callbacks)
        jobs[uuid] = job
        job.start()
    }

    /**
     * Stops the download or opening of [uuid]. Its callers are told that it was cancelled. With
     * [deleteFiles] the issue's files go as well.
     */
    fun cancelDownload(uuid: UUID, deleteFiles: Boolean) {
        Assertions.assertMainThread()
        jobs[uuid]?.cancel()
        if (deleteFiles) {
            deleteIssue(uuid)
            DataStorage.issueDownloadDir(context, storageLocation, uuid.toString())?.let { dir ->
                fsExecutor.execute { Helpers.deleteDirectory(dir) }
            }
        }
    }

    /**
     * Stops every download and forgets every issue; the issues leave the on-disk list. With
     * [deleteFiles] their directories are deleted too.
     */
    fun deleteAllIssues(deleteFiles: Boolean) {
        Assertions.assertMainThread()
        val ids = (jobs.keys + onDiskEditionsProvider.onDiskEditions.keys).toSet()
        ids.forEach { deleteIssue(it) }
        if (deleteFiles) {
            DataStorage.issuesCacheDir(context, storageLocation)?.let { dir ->
                fsExecutor.execute { Helpers.deleteDirectory(dir) }
            }
        }
    }

    /**
     * Stops any download or opening of [uuid], releases its archive key and takes it off the
     * on-disk list. The directory stays: [cleanIssueDownloadDir] deletes it.
     */
    fun deleteIssue(uuid: UUID) {
        Assertions.assertMainThread()
        jobs[uuid]?.cancel()
        tarKeyStore.remove(uuid.toString())
        onDiskEditionsProvider.updateOnDiskStateForIssue(uuid, false, false, null) {}
    }

    /**
     * Deletes the issue directory [issueDirectoryName] and the ads loaded for it, off the main
     * thread, then calls [completion] (on the file system thread).
     */
    fun cleanIssueDownloadDir(
        context: Context,
        issueDirectoryName: String,
        adManager: AdManager,
        completion: () -> Unit,
    ) {
        val directory = DataStorage.issueDownloadDir(context, storageLocation, issueDirectoryName)
        if (directory == null) {
            completion()
            return
        }
        InternalAccessor.deleteContainerInternal(adManager, File(directory, ADS_DIRECTORY_NAME))
        fsExecutor.execute {
            Helpers.deleteDirectory(directory)
            completion()
        }
    }

    /**
     * Deletes what is left in the issues cache directory that belongs to no running download:
     * stray files and directories of issues that are neither downloading nor on the on-disk list.
     */
    fun cleanIssueCacheDir(context: Context) {
        Assertions.assertMainThread()
        val directory = DataStorage.issuesCacheDir(context, storageLocation) ?: return
        val keep = (jobs.keys + onDiskEditionsProvider.onDiskEditions.keys).map { it.toString() }.toSet()
        fsExecutor.execute {
            directory.listFiles()?.forEach { child ->
                if (child.name !in keep) {
                    if (child.isDirectory) Helpers.deleteDirectory(child) else child.delete()
                }
            }
        }
    }

    private fun sendBroadcast(action: String, uuid: UUID, fill: Intent.() -> Unit = {}) {
        val intent = Intent(action)
        intent.putExtra(EXTRA_UUID, uuid.toString())
        intent.fill()
        broadcastManager.sendBroadcast(intent)
    }

    /**
     * One download or opening of one issue.
     */
    private inner class IssueJob(
        val uuid: UUID,
        val values: ContentValues,
        val basePath: File,
    ) : LibraryIssue.LoadDelegate, LibraryIssue.PreparationListener {
        val callbacks = mutableListOf<DownloadCallbacks>()

        private var libraryIssue: LibraryIssue? = null
        private var downloadInfoRequest: Disposable? = null
        private var downloadInfo: DownloadInfo? = null
        private var downloadId = 0L
        private var isLoading = false
        private var isPreparing = false
        private var issueReadyNotified = false
        private var ended = false

        private val isFree: Boolean
            get() = values.getAsBoolean(VALUE_IS_FREE) ?: false

        /**
         * An issue on disk is loaded from its saved state (each opening loads it anew); any other
         * is downloaded.
         */
        fun start() {
            if (File(basePath, STATE_FILE_NAME).exists()) {
                loadFromDisk()
            } else {
                startFreshDownload()
            }
        }

        private fun loadFromDisk() {
            editionsReader.loadLibraryIssue(
                uuid.toString(),
                basePath,
                object : EditionsReader.LibraryIssueAdditionListener {
                    override fun onLoadedLibraryIssue(editionsReader: EditionsReader, libraryIssue: LibraryIssue, basePath: File) {
                        if (ended) {
                            libraryIssue.invalidate()
                            return
                        }
                        continueWith(libraryIssue)
                    }

                    override fun onFailedLoadingLibraryIssue(editionsReader: EditionsReader, issueID: String, basePath: File, exception: Exception) {
                        if (ended) return
                        // What is on disk cannot be used: start over from an empty directory.
                        Log.warn("Issue $issueID on disk could not be loaded, downloading it again: $exception")
                        fsExecutor.execute {
                            Helpers.deleteDirectory(basePath)
                            mainHandler.post { if (!ended) startFreshDownload() }
                        }
                    }
                },
            )
        }

        private fun continueWith(issue: LibraryIssue) {
            libraryIssue = issue
            issue.setLoadDelegate(this)
            when {
                issue.isReadyToBePreparedForPresentation -> {
                    markReadyOnDisk()
                    prepare(issue)
                }
                issue.isProcessingContinuable -> {
                    isLoading = true
                    eventListener.onProcessingResumed(values)
                    issue.continueProcessing()
                }
                else -> {
                    // A partial download cannot be resumed without new download info: start over.
                    issue.invalidate()
                    libraryIssue = null
                    fsExecutor.execute {
                        Helpers.deleteDirectory(basePath)
                        mainHandler.post { if (!ended) startFreshDownload() }
                    }
                }
            }
        }

        private fun startFreshDownload() {
            downloadId = nextDownloadId++
            sendBroadcast(ACTION_DOWNLOAD_STARTING, uuid)
            eventListener.onDownloadBegan(values)
            // A free edition is tried without a token first; a paid one asks for a token first.
            downloadInfoRequest = downloadInfoProvider
                .downloadInfo(uuid.toString(), reauthenticateIfNeeded = isFree)
                .subscribe(
                    { info -> mainHandler.post { if (!ended) startDownload(info) } },
                    { error -> mainHandler.post { if (!ended) fail(error) } },
                )
        }

        private fun startDownload(info: DownloadInfo) {
            downloadInfoRequest = null
            downloadInfo = info
            // The archive is encrypted when the download info gives its IV; the reader finds the
            // key and IV for the archive in the tar key store under the issue id.
            val archiveIv = info.dataIv
            if (archiveIv != null) {
                tarKeyStore.put(uuid.toString(), info.decryptKey, archiveIv)
            } else {
                tarKeyStore.remove(uuid.toString())
            }
            if (!basePath.exists() && !basePath.mkdirs()) {
                fail(Exception("Could not create issue directory $basePath"))
                return
            }
            onDiskEditionsProvider.updateOnDiskStateForIssue(uuid, true, false, Date()) {}

            val issue = try {
                editionsReader.createLibraryIssue(uuid.toString(), basePath)
            } catch (e: Exception) {
                fail(e)
                return
            }
            libraryIssue = issue
            issue.setLoadDelegate(this)
            isLoading = true
            try {
                issue.startDownload(
                    info.archiveUrl,
                    info.metadataUrl,
                    info.archiveVersion,
                    info.metadataVersion,
                    info.variantName ?: "",
                    archiveIv != null,
                )
            } catch (e: Exception) {
                fail(e)
            }
        }

        /**
         * The metadata is encrypted with the download info's key and metadata IV, or, when the
         * download info has no metadata IV, with the app configuration's key and IV if it has them.
         */
        private fun metadataProcessor(): DataProcessor? {
            val info = downloadInfo ?: return null
            val iv = info.iv
            return when {
                iv != null -> CryptorDataProcessor.newAESPKCS5PaddingDecryptor(iv, info.decryptKey)
                configProvider.iv != null && configProvider.key != null ->
                    CryptorDataProcessor.newAESPKCS5PaddingDecryptor(configProvider.iv, configProvider.key)
                else -> null
            }
        }

        private fun markReadyOnDisk() {
            fsExecutor.execute {
                try {
                    File(basePath, LibraryIssue.IS_READY_FOR_PREPARATION_FILE_NAME).createNewFile()
                } catch (e: Exception) {
                    Log.error(e)
                }
            }
            onDiskEditionsProvider.updateOnDiskStateForIssue(uuid, true, true, Date()) {}
        }

        private fun prepare(issue: LibraryIssue) {
            if (isPreparing || issueReadyNotified) return
            isPreparing = true
            try {
                issue.startPreparingForPresentation(this)
            } catch (e: Exception) {
                isPreparing = false
                fail(e)
            }
        }

        override fun onLibraryIssuePrepared(libraryIssue: LibraryIssue) {
            isPreparing = false
            if (ended) return
            val intent = try {
                maggioConfigurator.configure(editionsReader)
                libraryIssue.intentForReadingActivity(context, analyticsListener)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
            issueReadyNotified = true
            eventListener.onDownloadedIssueIsReadyToRead(values)
            callbacks.toList().forEach { it.onIssueReady(uuid, intent) }
            sendBroadcast(ACTION_ISSUE_READY, uuid)
            if (!isLoading) {
                end(cancelled = false, error = null)
            }
        }

        override fun onLibraryIssuePreparationFailed(libraryIssue: LibraryIssue, e: Exception?) {
            isPreparing = false
            if (ended) return
            fail(e ?: Exception("Preparing issue $uuid failed"))
        }

        override fun libraryIssueStartedDownload(license: LibraryIssue) = Unit

        override fun libraryIssueDownloadProgressed(license: LibraryIssue, currentBytes: Long, totalBytes: Long) {
            if (ended) return
            // Negative values mean that the reader does not yet show real progress.
            val percent = if (currentBytes >= 0 && totalBytes > 0) {
                (currentBytes * 100 / totalBytes).coerceIn(0, 100).toInt()
            } else 0
            sendBroadcast(ACTION_DOWNLOAD_PROGRESS_CHANGE, uuid) {
                putExtra(EXTRA_PROGRESS, percent)
                putExtra(EXTRA_PROGRESS_DOWNLOADED_BYTES, currentBytes.coerceAtLeast(0).toFloat())
                putExtra(EXTRA_PROGRESS_EXPECTED_BYTES, totalBytes.toFloat())
            }
        }

        override fun libraryIssueDownloadCompleted(license: LibraryIssue) {
            if (ended) return
            sendBroadcast(ACTION_DOWNLOAD_COMPLETED, uuid)
            eventListener.onDownloadCompleted(values, downloadId)
        }

        override fun libraryIssueResumedDownload(license: LibraryIssue) {
            if (ended) return
            eventListener.onDownloadResumed(values)
        }

        override fun libraryIssueReceivedResponse(license: LibraryIssue, resumable: Boolean, totalBytes: Long) = Unit

        override fun libraryIssueReceivedRequiredArchiveDownloadSize(libraryIssue: LibraryIssue, requiredArchiveDownloadSize: Long) = Unit

        override fun dataProcessorForLibraryIssue(libraryIssue: LibraryIssue, hasUnprocessedAdPages: Boolean): DataProcessor? =
            metadataProcessor()

        override fun libraryIssueLoadCancelled(license: LibraryIssue) {
            isLoading = false
            if (ended) return
            eventListener.onProcessingStopped(values)
            end(cancelled = true, error = null)
        }

        override fun libraryIssueLoadSucceeded(libraryIssue: LibraryIssue) {
            isLoading = false
            if (ended) return
            if (issueReadyNotified) {
                end(cancelled = false, error = null)
            } else if (libraryIssue.isReadyToBePreparedForPresentation) {
                markReadyOnDisk()
                prepare(libraryIssue)
            } else {
                fail(Exception("Issue $uuid loaded but is not ready to be opened"))
            }
        }

        override fun libraryIssueReadyForPresentationPreparation(license: LibraryIssue) {
            if (ended) return
            markReadyOnDisk()
            prepare(license)
        }

        override fun libraryIssueFinishedProcessing(libraryIssue: LibraryIssue) {
            if (ended) return
            eventListener.onProcessingCompleted(values)
        }

        override fun libraryIssueLoadFailed(libraryIssue: LibraryIssue, e: Exception?) {
            isLoading = false
            if (ended) return
            fail(e ?: Exception("Loading issue $uuid failed"))
        }

        /**
         * Stops the job; its callers hear that it was cancelled.
         */
        fun cancel() {
            if (ended) return
            downloadInfoRequest?.dispose()
            downloadInfoRequest = null
            val issue = libraryIssue
            if (issue != null && isLoading) {
                issue.setLoadDelegate(null)
                issue.cancel()
                isLoading = false
            }
            eventListener.onDownloadCancelled(values)
            end(cancelled = true, error = null)
        }

        private fun fail(error: Throwable) {
            if (ended) return
            Log.warn("Issue $uuid failed: $error")
            val issue = libraryIssue
            if (issue != null && isLoading) {
                issue.setLoadDelegate(null)
                issue.cancel()
                isLoading = false
            }
            errorHandler.onError(values, error)
            eventListener.onDownloadFailed(values)
            if (!issueReadyNotified) {
                sendBroadcast(ACTION_ISSUE_OPEN_FAILED, uuid) {
                    putExtra(EXTRA_MESSAGE, error.message)
                }
            }
            end(cancelled = false, error = error)
        }

        private fun end(cancelled: Boolean, error: Throwable?) {
            if (ended) return
            ended = true
            if (jobs[uuid] === this) {
                jobs.remove(uuid)
            }
            libraryIssue?.let { issue ->
                issue.setLoadDelegate(null)
                // A stopped or failed issue is released; a prepared one lives on in the reader's
                // presentation info.
                if (cancelled || error != null) issue.invalidate()
            }
            if (cancelled && !issueReadyNotified) {
                sendBroadcast(ACTION_STOPPED, uuid)
            }
            callbacks.toList().forEach { it.onDownloadProcessFinished(uuid, cancelled, error) }
        }
    }

    companion object {
        const val ACTION_DOWNLOAD_PROGRESS_CHANGE = "IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE"
        const val ACTION_ISSUE_OPEN_FAILED = "IssueDownloader-Action-ISSUE_OPEN_FAILED"
        const val ACTION_ISSUE_READY = "IssueDownloader-Action-ISSUE_READY"
        const val ACTION_STOPPED = "IssueDownloader-Action-STOPPED"
        const val ACTION_DOWNLOAD_STARTING = "IssueDownloader-Action-DOWNLOAD_STARTING"
        const val ACTION_DOWNLOAD_COMPLETED = "IssueDownloader-Action-DOWNLOAD_COMPLETED"

        const val EXTRA_UUID = "IssueDownloader-Extra-UUID"
        const val EXTRA_PROGRESS = "IssueDownloader-Extra-PROGRESS"
        const val EXTRA_PROGRESS_DOWNLOADED_BYTES = "IssueDownloader-Extra-PROGRESS_DOWNLOADED_BYTES"
        const val EXTRA_PROGRESS_EXPECTED_BYTES = "IssueDownloader-Extra-PROGRESS_EXPECTED_BYTES"
        const val EXTRA_MESSAGE = "IssueDownloader-Extra-MESSAGE"

        /** Row value set by the presenter (see EditionPresenterImpl). */
        private const val VALUE_IS_FREE = "is_available_free"

        /** Files of a LibraryIssue's directory. */
        private const val STATE_FILE_NAME = "state.json"
        private const val ADS_DIRECTORY_NAME = "ads"
    }
}
