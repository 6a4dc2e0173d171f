/*
 * Keeps a snapshot of the editions stored on disk, each mapped to its current database record, and
 * acts when the database list signals an update. The init block starts two flow collectors on
 * Scopes.main: the on-disk flow rebuilds the snapshot, and the update flow compares that snapshot
 * with fresh database lookups. Editions the database no longer returns are deleted. Editions whose
 * package or metadata version changed are deleted, the on-disk provider is refreshed, and a
 * download is started again. Until the on-disk flow has filled the snapshot, checkUpdates finds
 * nothing to compare.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.UUID
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class OnDiskEditionsUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
    private val editionsDidUpdate: (Set<UUID>) -> Unit,
) {
    /**
     * A null value means the database had no record for that id when the snapshot was built; such
     * entries are never counted as updated.
     */
    var onDiskEditions: Map<UUID, Edition?> = mapOf()

    init {
        editionsDatabaseListProvider.updateFlow.onEach { checkUpdates() }.launchIn(Scopes.main)
        onDiskEditionsProvider.onDiskEditionFlow.onEach { getOnDiskEditions(it) }.launchIn(Scopes.main)
    }

    private suspend fun checkUpdates() {
        val newEditions = mutableMapOf<UUID, Edition?>()
        // Only ids already on disk are looked up again, so editions that are new in the database
        // are ignored here.
        onDiskEditions.keys.forEach { id ->
            val edition = editionsDatabaseListProvider.edition(id)
            newEditions[id] = edition
        }

        // Ids that the database no longer returns are deleted.
        val deletedEditions = newEditions.filterValues { it == null }.keys
        // Versions are compared only when both the old and new records exist; for example,
        // packageVersion 3 becoming 4 puts the old record here. An edition whose package and
        // metadata versions both changed lands in both lists.
        val updatedArchiveEditions = onDiskEditions.filter { (id, edition) ->
            val newEdition = newEditions[id]
            if (edition != null && newEdition != null) {
                edition.packageVersion != newEdition.packageVersion
            } else false
        }.values.filterNotNull()
        val updatedMetadataEditions = onDiskEditions.filter { (id, edition) ->
            val newEdition = newEditions[id]
            if (edition != null && newEdition != null) {
                edition.metadataVersion != newEdition.metadataVersion
            } else false
        }.values.filterNotNull()
        deletedEditions.forEach {
            downloadedEditionsManager.deleteEditionAsync(it)
        }

        if (deletedEditions.isNotEmpty()) {
            deletedEditions.forEach {
                RichieErrorReporting.addBreadcrumb("Deleted edition: $it")
            }
        }
        if (updatedArchiveEditions.isNotEmpty()) {
            updatedArchiveEditions.forEach { edition ->
                RichieErrorReporting.addBreadcrumb(
                    "Updated archive for edition: " +
                            "${edition.id} (${edition.title}, ${edition.productTag}")
            }
        }
        if (updatedMetadataEditions.isNotEmpty()) {
            updatedMetadataEditions.forEach { edition ->
                RichieErrorReporting.addBreadcrumb(
                    "Updated metadata for edition: " +
                            "${edition.id} (${edition.title}, ${edition.productTag}")
            }
        }

        if (deletedEditions.isNotEmpty() || updatedArchiveEditions.isNotEmpty() ||
            updatedMetadataEditions.isNotEmpty()
        ) {
            // Adding lists to a Set gives a Set, so an id is passed once even if it is in several
            // lists. The callback runs before the deletes and downloads below.
            editionsDidUpdate(deletedEditions + updatedArchiveEditions.map { it.id } + updatedMetadataEditions.map { it.id })
        }

        // Each edition is deleted and the on-disk provider refreshed before the download is
        // started again.
        updatedArchiveEditions.forEach { edition ->
            downloadedEditionsManager.deleteEditionAsync(edition.id)
            onDiskEditionsProvider.refresh()
            // Immediately redownload editions
            runCatching {
                editionPresenter.downloadEdition(edition)
            }.apply {
                // A failed download is only logged, so the loop goes on to the next edition.
                if(isFailure) {
                    Log.warn(exceptionOrNull()!!)
                }
            }
        }
        updatedMetadataEditions.forEach { edition ->
            downloadedEditionsManager.deleteEditionAsync(edition.id)
            onDiskEditionsProvider.refresh()
            // Immediately redownload editions
            runCatching {
                editionPresenter.downloadEdition(edition)
            }.apply {
                if(isFailure) {
                    Log.warn(exceptionOrNull()!!)
                }
            }
        }
    }

    /**
     * Builds a new map from the given list and replaces the old snapshot instead of merging into
     * it; an empty list clears it.
     */
    private suspend fun getOnDiskEditions(onDiskEditions: List<OnDiskEditionsProvider.OnDiskData>) {
        val currentEditions = mutableMapOf<UUID, Edition?>()
        onDiskEditions.forEach { onDiskData ->
            val id = onDiskData.edition.id
            val edition = editionsDatabaseListProvider.edition(id)
            currentEditions[id] = edition
        }
        this.onDiskEditions = currentEditions
    }
}
