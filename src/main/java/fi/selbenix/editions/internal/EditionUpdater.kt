/*
 * Refreshes the on-disk editions and then updates the editions database, in that order, on the
 * main scope. The callback runs once with true on success, or with false after logging any
 * exception.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) {

    fun updateEditions(callback: (Boolean) -> Unit) {
        Scopes.main.launch {
            try {
                onDiskEditionsProvider.refresh()
                val updateJob = editionsDatabaseListProvider.update()
                // The update job is joined so success is reported only after it ends. A cancelled
                // job is turned into an exception, so it reaches the failure path.
                updateJob.join()
                if (updateJob.isCancelled) {
                    throw IllegalStateException("Editions database update did not complete")
                }
                callback(true)
            } catch (e: Exception) {
                Log.error(e)
                callback(false)
            }
        }
    }
}
