/*
 * Works through a section's article ids one at a time, in the collection's order. Ids already in
 * the cache are only marked for offline use under the section URL. The rest are fetched, stored,
 * and have their assets saved. Progress goes out through a channel flow before each article and
 * once at the end, after expireSectionCached has run on the same ids.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import java.net.URL

/**
 * Stores the articles of one section for offline use. A single instance can only be [run] once.
 */
class SectionOfflineArticlesPrecacher(
    context: Context,
    private val articleIds: Collection<NewsArticleIdentification>,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val sectionUrl: URL,
) {
    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)
    /**
     * Set when the returned Flow is first collected, so collecting it a second time trips the
     * assertion.
     */
    private var started = false

    data class Progress(val completed: Int, val failed: Int, val finished: Boolean, val remaining: Int)

    /**
     * Fetches and keeps the section's articles for offline use, reporting progress along the way.
     */
    fun run(): Flow<Progress> = channelFlow { this.run() }

    private suspend fun ProducerScope<Progress>.run() {
        RAssert.INSTANCE.assert_(!started)
        started = true

        val total = articleIds.size
        var failed = 0
        var remaining = articleIds.toMutableList()

        while (remaining.isNotEmpty()) {
            // Sent before the next id is removed, so the first event shows every article remaining
            // and none completed.
            send(progress(total, remaining, failed))
            val identification = remaining.removeAt(0)

            val cacheArticle = newsCache.readArticle(identification)
            // A cached article is not fetched again, yet it still counts as completed.
            if (cacheArticle != null) {
                // This article has already been cached.
                newsCache.markArticleForOffline(identification, sectionUrl)
            } else {
                // Any Exception is counted per article and the loop carries on with the next id.
                try {
                    val articleResponse = newsNetworking.articleFeedArticle(identification).valueOrThrow()
                    newsCache.keepArticleForOffline(identification, sectionUrl, articleResponse.data)
                    assetSaver.cache(articleResponse.article, identification)
                } catch (e: Exception) {
                    failed += 1
                    Log.error { "Error handling article $identification:" }
                    Log.error(e)
                }
            }
        }
        // A cleanup error is only logged, and the finished event still goes out with remaining at
        // zero.
        try {
            expireSectionCached(articleIds, newsCache, sectionUrl)
        } catch (e: Exception) {
            Log.error { "Error cleaning up after precaching section URL $sectionUrl" }
            Log.error(e)
        }
        send(progress(total, remaining, failed, finished = true))
    }

    /**
     * Completed is derived, not counted: with 5 ids, 2 left and 1 failed, completed is 5 - 2 - 1 =
     * 2.
     */
    private fun progress(total: Int, remaining: List<NewsArticleIdentification>, failed: Int, finished: Boolean = false): Progress =
        Progress(completed = total - remaining.size - failed, failed = failed, finished = finished, remaining = remaining.size)
}

suspend fun expireSectionCached(articleIds: Collection<NewsArticleIdentification>, newsCache: NewsCache, sectionUrl: URL) {
    // Orphans are deleted only if unmarking did not throw, and any Throwable is logged as a
    // warning, not rethrown.
    try {
        newsCache.unmarkOffline(sectionUrl, articleIds)
        newsCache.deleteOrphanedArticles()
    } catch (e: Throwable) {
        Log.warn(e)
    }
}
