/*
 * Precaches news sections for offline reading and reports progress as flows. The per-section
 * cache(url) builds a provider for the URL, starts its update in the injected scope, waits for the
 * first feed update, then streams progress from a SectionOfflineArticlesPrecacher. The no-argument
 * cache() runs every section concurrently and feeds each section's latest snapshot into a
 * ProgressTracker, emitting summed totals after every section update.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class ManualNewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val scope: CoroutineScope,
    private val providerFactory: (URL) -> NewsFeedProvider?,
    private val newsFeedUrls: () -> Collection<URL>
) {
    /**
     * Snapshot of one section; sectionFailed means no feed update arrived, while failed counts
     * individual articles.
     */
    data class SectionCacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val sectionFailed: Boolean,
        val url: URL
    )

    data class CacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val failedSections: Int,
        val updatedSections: Set<URL>
    ) {
        companion object {
            val zero = CacheProgress(
                total = 0,
                completed = 0,
                failed = 0,
                failedSections = 0,
                updatedSections = emptySet()
            )
        }
    }

    class ProgressTracker {
        private val sections: MutableMap<URL, SectionCacheProgress> = mutableMapOf()

        @Synchronized
        fun handleSectionCacheProgress(progress: SectionCacheProgress) {
            // Keyed by URL, so each new snapshot replaces that section's previous one, and
            // duplicate URLs collapse into one entry.
            sections[progress.url] = progress
        }

        @Synchronized
        fun progress(): CacheProgress {
            var progress = CacheProgress.zero

            // Sums the latest snapshot of each section, e.g. totals 4 and 6 with 1 and 2 completed
            // give total 10 and completed 3; updatedSections holds every URL that has reported,
            // failed sections included.
            for (sectionProgress in sections.values) {
                progress = progress.copy(
                    total = progress.total + sectionProgress.total,
                    completed = progress.completed + sectionProgress.completed,
                    failed = progress.failed + sectionProgress.failed,
                    failedSections = progress.failedSections + if (sectionProgress.sectionFailed) 1 else 0,
                    updatedSections = progress.updatedSections + sectionProgress.url
                )
            }

            return progress
        }
    }

    fun cache(url: URL): Flow<SectionCacheProgress> = channelFlow {
        // A URL with no provider ends the flow without any emission.
        val provider = providerFactory(url) ?: return@channelFlow
        // Launched in the injected scope rather than the flow's, so the update keeps running even
        // if this flow is cancelled.
        scope.launch { provider.update() }
        send(
            SectionCacheProgress(
                total = 0,
                completed = 0,
                failed = 0,
                sectionFailed = false,
                url = url
            )
        )
        // Only the first feed update is used, and a feed flow that completes without emitting
        // yields null.
        val update = provider.feedUpdated.firstOrNull()

        if (update != null) {
            val articles = update.articles?.map { NewsArticleIdentification(it.publisherId) } ?: emptyList()
            val precacher = SectionOfflineArticlesPrecacher(context, articles, newsCache, newsNetworking, url)

            // Total is rebuilt for each snapshot, e.g. 3 remaining, 1 failed and 2 completed give
            // a total of 6.
            precacher.run().collect { progress ->
                send(
                    SectionCacheProgress(
                        total = progress.remaining + progress.failed + progress.completed,
                        completed = progress.completed,
                        failed = progress.failed,
                        sectionFailed = false,
                        url = url
                    )
                )
            }
        } else {
            // No feed was received, so the whole section is reported as failed.
            send(
                SectionCacheProgress(
                    total = 0,
                    completed = 0,
                    failed = 0,
                    sectionFailed = true,
                    url = url
                )
            )
        }
    }

    fun cache(): Flow<CacheProgress> = channelFlow {
        val tracker = ProgressTracker()

        // Sections run concurrently in the flow's scope, and the tracker's methods are
        // synchronized because these coroutines may call it from different threads.
        newsFeedUrls().map { url ->
            async {
                cache(url).collect { progress ->
                    tracker.handleSectionCacheProgress(progress)
                    // Every section snapshot emits a fresh aggregate, so emissions from different
                    // sections interleave.
                    send(tracker.progress())
                }
            }
        }.awaitAll()
    }
}
