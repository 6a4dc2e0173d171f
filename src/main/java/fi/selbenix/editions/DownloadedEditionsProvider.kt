package fi.selbenix.editions

import java.util.UUID

/**
 * The editions that are downloaded and ready to be opened. Main thread only.
 */
interface DownloadedEditionsProvider {
    fun downloadedEditions(): List<DownloadedEdition>
    fun isEditionDownloaded(editionUuid: UUID): Boolean
}
