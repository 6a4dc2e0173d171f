package fi.selbenix.editions

import java.util.UUID

/**
 * Reports the disk space taken by downloaded editions, in bytes.
 */
interface EditionsDiskUsageProvider {
    fun diskUsageByDownloadedEdition(uuid: UUID, completion: (Long) -> Unit)
    fun totalDiskUsageByDownloadedEditionsInBytes(completion: (Long) -> Unit)
}
