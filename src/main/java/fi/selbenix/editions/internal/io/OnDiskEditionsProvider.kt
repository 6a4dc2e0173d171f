/*
 * Tracks which editions have an issue directory on disk and publishes them as a list through a
 * StateFlow. refreshIssues scans the issues cache directory on the background dispatcher, turns
 * each directory name into a UUID and an Edition, then replaces the in-memory map and publishes on
 * the main dispatcher. updateOnDiskStateForIssue changes a single entry on the main thread when
 * one issue's disk state changes. The map is only touched on the main thread, and each write path
 * ends with publishOnDiskEditions so the flow matches the map.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import androidx.annotation.MainThread
import androidx.annotation.UiThread
import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class OnDiskEditionsProvider(
    private val context: Context,
    mainExecutor: Executor,
    backgroundExecutor: Executor,
    private val storageLocation: StorageOption,
    private val editionProvider: EditionProvider,
) {
    /**
     * One entry per edition on disk; updates replace the entry with a copy rather than changing
     * these vars in place.
     */
    data class OnDiskData(
        val edition: Edition,
        var isReadyToBePreparedForPresentation: Boolean,
        var downloadDate: Date?,
    )

    private val backgroundExecutorDispatcher = backgroundExecutor.asCoroutineDispatcher()
    private val mainExecutorDispatcher = mainExecutor.asCoroutineDispatcher()

    /**
     * Holds an empty list until the first refresh or update publishes.
     */
    private val onDiskEditionsMutableStateFlow = MutableStateFlow<List<OnDiskData>>(emptyList())
    val onDiskEditionFlow: StateFlow<List<OnDiskData>> = onDiskEditionsMutableStateFlow.asStateFlow()
    /**
     * Keyed by edition UUID; refreshIssues replaces the whole map, while updateOnDiskStateForIssue
     * edits single keys.
     */
    @get:MainThread
    private var mutableOnDiskEditions = mutableMapOf<UUID, OnDiskEditionsProvider.OnDiskData>()
    /**
     * Returns a copy, so callers cannot change the provider's map.
     */
    val onDiskEditions @MainThread get() = mutableOnDiskEditions.toMap()

    @MainThread
    private fun publishOnDiskEditions() {
        /**
         * List order follows the map's insertion order.
         */
        onDiskEditionsMutableStateFlow.value = mutableOnDiskEditions.values.toList()
    }

    @UiThread
    fun refresh(completion: () -> Unit) {
        // completion runs on the main scope only after the scan and the map swap have finished.
        Scopes.main.launch {
            refreshIssues()
            completion()
        }
    }

    suspend fun refresh() {
        withContext(backgroundExecutorDispatcher) {
            refreshIssues()
        }
    }

    private suspend fun refreshIssues() {
        withOuterScopeContext(backgroundExecutorDispatcher) {
            val issuesDirectory = DataStorage.issuesCacheDir(context, storageLocation)
            val guids = onDiskIssueGuids(issuesDirectory)
            // A directory whose name is not a UUID, such as "tmp", is deleted and left out of the
            // result.
            val parsedGuids = guids.mapNotNull {
                try {
                    it to UUID.fromString(it)
                } catch (e: Exception) {
                    // If guid is not valid, it should be deleted because it cannot do anything.
                    Helpers.deleteDirectory(File(issuesDirectory, it))
                    null
                }
            }
            val readyToBePreparedForPresentationGuids = readyToBePreparedForPresentationGuids(issuesDirectory)
            // Directories whose UUID has no edition from editionProvider are skipped but stay on
            // disk.
            val pairs = parsedGuids.mapNotNull { pair ->
                editionProvider.editionAsync(pair.second)?.let { pair to it }
            }
            // downloadDate comes from the directory's last-modified time, which File reports as 0
            // (the epoch) if it cannot be read.
            val map = pairs.associate { (pair, edition) ->
                pair.second to OnDiskEditionsProvider.OnDiskData(
                    edition = edition,
                    isReadyToBePreparedForPresentation = readyToBePreparedForPresentationGuids.contains(
                        pair.first
                    ),
                    downloadDate = File(issuesDirectory, pair.first).lastModified().let(::Date),
                )
            }
            // The map is swapped and published on the main dispatcher, keeping all map access on
            // one thread.
            withOuterScopeContext(mainExecutorDispatcher) {
                mutableOnDiskEditions = map.toMutableMap()
                publishOnDiskEditions()
            }
        }
    }

    private fun onDiskIssueGuids(directory: File?): List<String> {
        return if (directory != null && directory.exists()) {
            // listFiles returns null on an I/O error, which is treated as no issues.
            directory.listFiles()
                ?.filter { it.isDirectory }
                ?.map { it.name }
                ?: emptyList()
        } else emptyList()
    }

    /**
     * An issue counts as ready when its directory contains a marker file named
     * readyToBePreparedForPresentation.
     */
    private fun readyToBePreparedForPresentationGuids(directory: File?): List<String> {
        return if (directory != null && directory.exists()) {
            directory.listFiles()
                ?.filter { it.isDirectory && File(it, "readyToBePreparedForPresentation").exists() }
                ?.map { it.name }
                ?: emptyList()
        } else emptyList()
    }

    /**
     * This should be called whenever the state of an issue on the disk changes.
     * @param issueId Guid for issue
     * @param isOnDisk New state of the issue
     * @param downloadDate Date when this issue was first downloaded
     * @param completion Called after request processed
     */
    @MainThread
    fun updateOnDiskStateForIssue(issueId: UUID, isOnDisk: Boolean, isReadyToBePreparedForPresentation: Boolean, downloadDate: Date?, completion: () -> Unit) {
        Assertions.assertMainThread()
        if (isOnDisk) {
            launchWithOuterScope(Scopes.main) {
                // An existing entry is replaced by a copy with the date and ready flag below applied;
                // a new entry is stored first and then replaced the same way.
                val onDiskData = mutableOnDiskEditions[issueId] ?: run {
                    val edition = editionProvider.editionAsync(issueId)
                    // No edition is known for this id, so nothing is stored and completion still
                    // runs.
                    if (edition == null) {
                        completion()
                        return@launchWithOuterScope
                    } else {
                        OnDiskEditionsProvider.OnDiskData(
                            edition = edition,
                            isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation,
                            downloadDate = downloadDate,
                        ).also {
                            mutableOnDiskEditions[issueId] = it
                        }
                    }
                }
                // The stored date is kept unless the stored date is null or the new one is null.
                // With a stored D1: a new D2 keeps D1, and a null clears the date. With no stored
                // date, a new D2 is used.
                val updatedDownloadDate = if ((onDiskData.downloadDate == null && downloadDate != null) || downloadDate == null) {
                    downloadDate
                } else {
                    onDiskData.downloadDate
                }
                mutableOnDiskEditions[issueId] = onDiskData.copy(
                    isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation,
                    downloadDate = updatedDownloadDate,
                )
                publishOnDiskEditions()
                completion()
            }
        } else {
            // Removal happens right away on the calling main thread, with no coroutine launched.
            mutableOnDiskEditions.remove(issueId)
            publishOnDiskEditions()
            completion()
        }
    }
}
