/*
 * Deletes a downloaded edition and then announces it on a shared flow that other code can collect.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EditionsDeleter(
    private val downloadedEditionsManager: DownloadedEditionsManager,
    private val scope: CoroutineScope,
) {
    /**
     * With no replay or buffer, an emitted edition reaches only collectors subscribed at that
     * moment.
     */
    private val deletedEditionMutableFlow = MutableSharedFlow<Edition>()
    val deletedEditionFlow: SharedFlow<Edition> = deletedEditionMutableFlow.asSharedFlow()

    suspend fun deleteEdition(edition: Edition) {
        downloadedEditionsManager.deleteEditionAsync(edition.id)
        launchWithOuterScope(scope) {
            deletedEditionMutableFlow.emit(edition)
        }
    }
}
