/*
 * Gathers one result from a fixed set of news feed providers. Each provider's feedUpdated flow is
 * collected in the given scope from construction and passed to onNewsFeedUpdated, which stores the
 * latest feed per URL. Once every provider URL has an entry, the filesystem executor reads each
 * feed's content file, cancels the collectors and completes the shared subject with the loaded
 * strings. update() asks each provider to refresh and returns that subject.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.io.File

class FeedsUpdateTracker(
    private val feedProviders: List<NewsFeedProvider>,
    private val scope: CoroutineScope,
) {

    private val fsExecutor = ExecutorPool.INSTANCE.fsExecutor
    private val single: SingleSubject<List<String>> = SingleSubject.create()
    /**
     * Keyed by feed URL, so repeated updates from one provider overwrite its entry instead of
     * adding to the count.
     */
    private val updatedFeeds = mutableMapOf<String, NewsFeed>()
    /**
     * Collection starts when the tracker is built, before update() runs.
     */
    private var jobs: List<Job> = feedProviders.map { loadedFeedProvider ->
        loadedFeedProvider.feedUpdated.onEach { onNewsFeedUpdated(loadedFeedProvider.url, it) }.launchIn(scope)
    }

    private fun removeAsListener() = scope.launchWithOuterScope {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
    }

    fun onNewsFeedUpdated(feedURL: String, newsFeed: NewsFeed?) {
        val emptyFeed = NewsFeedParser.emptyFeed(feedURL)
        // A null update still marks the feed as finished, stored as an empty feed for that URL.
        val newsFeedOrEmpty = newsFeed ?: emptyFeed
        updatedFeeds[feedURL] = newsFeedOrEmpty

        // With three providers, for example, the third distinct URL to report starts the load.
        if (updatedFeeds.size == feedProviders.size) {
            fsExecutor.execute {
                val dataList = mutableListOf<String>()

                for (feedProvider in feedProviders) {
                    val feed: NewsFeed? = updatedFeeds[feedProvider.url]
                    var contentsOfFile: String? = null

                    if (feed != null) {
                        val filePath = feed.contentFilePath

                        if (filePath != null) {
                            contentsOfFile = Helpers.loadStringFromDisk(File(filePath))

                            if (contentsOfFile == null) {
                                Log.warn("LocalNews: Data for feed @$filePath couldn't be loaded")
                            }
                        } else {
                            Log.warn("LocalNews: Feed doesn't have content file")
                        }
                    }

                    // Feeds without a readable content file are skipped, so the list can be
                    // shorter than the provider count or even empty.
                    if (contentsOfFile != null) {
                        dataList += contentsOfFile
                    }
                }

                if (dataList.isEmpty()) {
                    Log.warn("LocalNews: Data for feeds couldn't be loaded")
                }

                // Cancels the collectors through the scope, so later feed updates no longer reach
                // this method.
                removeAsListener()
                Log.debug("LocalNews: data size ${dataList.size}")
                single.onSuccess(dataList)
            }
        } else {
            Log.debug("LocalNews: waiting for feeds to finish, completed: ${updatedFeeds.size} of ${feedProviders.size}")
        }
    }

    fun update(): Single<List<String>> {
        for (feedProvider in feedProviders) {
            feedProvider.update()
        }

        // Returns the shared subject, not a new one for each call.
        return single
    }
}
