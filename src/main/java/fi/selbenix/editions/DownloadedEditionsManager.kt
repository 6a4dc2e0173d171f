/*
 * Removes downloaded editions: all at once, reporting each deleted one, or one by id with a
 * callback or by suspending.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * Deletes downloaded editions from the device.
 */
interface DownloadedEditionsManager {
    fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit)
    fun deleteEdition(uuid: UUID, completion: () -> Unit)
    suspend fun deleteEditionAsync(uuid: UUID)
}
