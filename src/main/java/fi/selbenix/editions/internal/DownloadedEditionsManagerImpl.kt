/*
 * Deletes downloaded editions' files from coroutines on the main scope. Each single deletion goes
 * through deleteEditionInCurrentContext. It first removes the issue from the downloader, then
 * suspends until cleanIssueDownloadDir's callback resumes it on mainThreadExecutor. Bulk deletion
 * first deletes all issues. It then walks the provider's downloaded editions in order, reporting
 * each id, and finally cleans the issue cache directory. The downloader and the ad manager are
 * fetched from their providers at each use, and completion still runs when one is missing.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>
) : DownloadedEditionsManager {
    override fun deleteAllDownloadedEditions(
        onDeletedEdition: (UUID) -> Unit,
        completion: () -> Unit
    ) {
        launchWithOuterScope(Scopes.main) {
            issueDownloader?.deleteAllIssues(false)
            // Without an ad manager, no per-edition cleanup or cache cleaning happens, but
            // completion still fires so the caller is not left waiting.
            val adManager = adManagerProvider.get() ?: run {
                completion()
                return@launchWithOuterScope
            }
            val downloadedEditions = downloadedEditionsProvider.downloadedEditions()
            // Deletions run one after another: each suspends until its cleanup resumes or is
            // skipped, so onDeletedEdition follows that edition's handling.
            downloadedEditions.forEach {
                deleteEditionInCurrentContext(it.edition.id, adManager)
                onDeletedEdition(it.edition.id)
            }

            // Clean the issue cache directory
            issueDownloader?.cleanIssueCacheDir(context)

            completion()
        }
    }

    override fun deleteEdition(uuid: UUID, completion: () -> Unit) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(uuid)
            completion()
        }
    }
    /**
     * Returns once the edition is deleted, so a caller that refreshes the on-disk list or
     * downloads the edition again afterwards no longer finds the old files.
     */
    override suspend fun deleteEditionAsync(uuid: UUID) {
        withOuterScopeContext(CoroutineContexts.main) {
            deleteEditionInCurrentContext(uuid)
        }
    }

    private suspend fun deleteEditionInCurrentContext(uuid: UUID, manager: AdManager? = null) =
        suspendCoroutine<Unit> { continuation ->
            issueDownloader?.deleteIssue(uuid)
            // Resuming before returning keeps the caller from suspending forever when a dependency
            // is missing.
            val adManager = manager ?: adManagerProvider.get() ?: run {
                continuation.resume(Unit)
                return@suspendCoroutine
            }
            val downloader = issueDownloader ?: run {
                continuation.resume(Unit)
                return@suspendCoroutine
            }
            downloader.cleanIssueDownloadDir(context, uuid.toString(), adManager) {
                // The resume is handed to mainThreadExecutor, so the continuation is resumed from
                // the main thread.
                mainThreadExecutor.execute {
                    continuation.resume(Unit)
                }
            }
        }

    /**
     * Computed on every access, so each use queries issueDownloaderProvider again rather than
     * keeping one result.
     */
    private val issueDownloader: IssueDownloader?
        get() = issueDownloaderProvider.get()
}
