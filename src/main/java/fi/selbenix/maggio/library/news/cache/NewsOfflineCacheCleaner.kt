package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * While started, keeps the offline cache in step with the news feeds: each time a feed updates,
 * the offline marks of its articles that left the feed are removed, and articles left without a
 * mark are deleted from the cache (see [expireSectionCached]).
 */
class NewsOfflineCacheCleaner(
    private val newsCache: NewsCache,
    newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    private val scope: CoroutineScope,
) {
    private var job: Job? = null

    private val articleIdsFlow = newsFeedsUpdatesObserver
        .articleIdsFlow(useUnthrottledNewsFeed = false, scope = scope)

    fun start() {
        job?.cancel()
        job = launchWithOuterScope(scope) {
            articleIdsFlow.collect { articlesPerUrl ->
                articlesPerUrl.forEach { (url, articleIds) ->
                    expireSectionCached(articleIds, newsCache, url)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
