/*
 * Keeps a local organization catalog database current from a remote URL. When the database has no
 * metadata, the whole catalog is downloaded; otherwise a diff is requested using the stored issues
 * hash and generation. The response Content-Type decides what happens next: a diff is applied as
 * text, SQLite bytes overwrite the database file, and anything else is ignored. Downloads run in
 * the network context and disk writes in the filesystem write context. A diff that fails to apply
 * falls back to a full download.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import kotlinx.coroutines.withContext

internal class OrganizationDatabaseUpdater(
    val url: String,
    val requestFactory: UrlAsyncFactory,
    val organizationCatalogDatabase: OrganizationCatalogDatabase
) {

    enum class ResponseType {
        DIFF,
        SQLITE3,
        UNKNOWN
    }

    /**
     * Missing metadata means no diff base exists, so only a full download can build the catalog.
     */
    suspend fun update() {
        val databaseMetadata = organizationCatalogDatabase.metadata()
        if (databaseMetadata == null) {
            startFullCatalogUpdate()
        } else {
            startDiffCatalogUpdate(databaseMetadata.issuesHash, databaseMetadata.generation)
        }
    }

    private suspend fun startFullCatalogUpdate() = withContext(CoroutineContexts.network) {
        val url = url
        RichieErrorReporting.addBreadcrumb("Full catalog URL: $url")

        try {
            val databaseResponse = requestFactory.makeMemory(url)
            processDatabaseResponse(databaseResponse)
        } catch (ex: Exception) {
            Log.warn("Error updating organization catalog: ${organizationCatalogDatabase.organization} - ${ex.localizedMessage}")
        }
    }

    private suspend fun startDiffCatalogUpdate(
        issuesHash: String,
        generation: String
    ) = withContext(CoroutineContexts.network) {
        // For a base of "base/", hash "abc" and generation "7", this gives
        // "base/diff/abc?generation=7". Only one trailing slash is removed, which avoids a double
        // slash.
        val url = "${url.removeSuffix("/")}/diff/$issuesHash?generation=$generation"
        RichieErrorReporting.addBreadcrumb("Diff URL: $url")

        // Exceptions from both the download and the processing are caught here and logged, so
        // update() does not rethrow them.
        try {
            val databaseResponse = requestFactory.makeMemory(url)
            processDatabaseResponse(databaseResponse)
        } catch (ex: Exception) {
            Log.warn("Error getting diff for organization catalog: ${organizationCatalogDatabase.organization} - ${ex.localizedMessage}")
        }
    }

    private suspend fun processDatabaseResponse(memoryResponse: UrlDownloadResponse.Memory) {
        when (responseType(memoryResponse)) {
            ResponseType.DIFF -> {
                processDiffDatabaseResponse(memoryResponse.bytes)
            }

            ResponseType.SQLITE3 -> {
                processFullDatabaseResponse(memoryResponse.bytes)
            }

            ResponseType.UNKNOWN -> {
                // Ignore unknown database responses
            }
        }
    }

    private fun responseType(memoryResponse: UrlDownloadResponse.Memory): ResponseType {
        // The header must match exactly. A value with extra parameters, such as a charset, falls
        // through to UNKNOWN.
        return when (memoryResponse.responseHeader("Content-Type")) {
            "application/x-richie-sqlite-diff" -> ResponseType.DIFF
            "application/vnd.sqlite3" -> ResponseType.SQLITE3
            else -> ResponseType.UNKNOWN
        }
    }

    private suspend fun processDiffDatabaseResponse(bytes: ByteArray) = withContext(CatalogDatabaseUpdaterKt.getFsWriteContext()) {
        val diffString = bytes.toString(Charsets.UTF_8)
        // A false result triggers a full download, which switches back to the network context from
        // inside the write context.
        if (!organizationCatalogDatabase.applyDiff(diffString)) {
            startFullCatalogUpdate()
        }
    }

    private suspend fun processFullDatabaseResponse(bytes: ByteArray) = withContext(CatalogDatabaseUpdaterKt.getFsWriteContext()) {
        val result = Helpers.saveBytesToDisk(File(organizationCatalogDatabase.path), bytes)
        // A failed save is only logged. The old file state stays, and no retry is made.
        if (!result) {
            Log.error("Error saving catalog DB")
        }
    }

}
