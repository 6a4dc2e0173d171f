/*
 * Supplies the downloaded editions, newest first, through a shared flow and reloads them when a
 * download completes or an edition is deleted. Both triggers are collected in the given scope from
 * construction onward and call load. load reads the downloaded editions, unwraps each to its
 * Edition, sorts them by date descending and emits the list. Callers may also call load directly.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class DownloadedEditionsFragmentContentProvider(
    private val editionsStandalone: EditionsStandalone,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
) {

    /**
     * There is no replay, so a list emitted before a collector subscribes never reaches it.
     * Collectors need to be active before load runs.
     */
    private val contentMutableFlow = MutableSharedFlow<List<Edition>>()
    val contentFlow: SharedFlow<List<Edition>> = contentMutableFlow.asSharedFlow()

    init {
        // Reload as soon as any active download has completed
        downloadCoordinator.activeDownloadsFlow.onEach {
            // Each emission of the active-downloads map with at least one COMPLETED entry triggers
            // a full reload. For example, entries DOWNLOADING and COMPLETED reload, but two
            // DOWNLOADING entries do not.
            if (it.isNotEmpty() && it.any { it.value.state == EditionDownloadState.COMPLETED }) {
                load()
            }
        }.launchIn(scope)

        // Observe deletion events and trigger reloads automatically
        editionsDeleter.deletedEditionFlow.onEach {
            load()
        }.launchIn(scope)
    }

    suspend fun load() {
        withOuterScopeContext(CoroutineContexts.main) {
            val downloadedEditions = editionsStandalone.editions.downloadedEditionsProvider.downloadedEditions()
                .map { it.edition }
                .sortedByDescending { it.date }
            contentMutableFlow.emit(downloadedEditions)
        }
    }
}
