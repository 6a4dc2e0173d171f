/*
 * Keeps offline copies of saved articles that appear in a fixed set of news feeds. Feed updates
 * from the observer are narrowed to this cacher's URLs. For each listed article whose publisher id
 * is in the saved set and not yet cached, the article is fetched, stored for offline use under its
 * feed URL, and then has its assets saved. start launches that collection in the given scope and
 * stop cancels it, so nothing is cached before start is called.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map

public class SectionSavedArticlesCacher(
    context: Context,
    private val newsCache: NewsCache,
    private val newsFeedUrls: Collection<@JvmSuppressWildcards URL>,
    private val newsNetworking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    private val savedArticlesSource: () -> Collection<PublisherId>,
    private val scope: CoroutineScope,
) {
    private var job: Job? = null
    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    // Only the feeds this cacher was created for are passed on
    private val articleIdsFlow = newsFeedsUpdatesObserver
        .articleIdsFlow(useUnthrottledNewsFeed = false, scope = scope)
        .map { articlesPerUrl ->
            articlesPerUrl.filter { (url, _) -> url in newsFeedUrls }
        }

    public fun start() {
        job =
            launchWithOuterScope(scope) {
                articleIdsFlow.collect { articlesPerUrl ->
                    articlesPerUrl.forEach { (url, articleIds) ->
                        cacheSavedArticles(articleIds, url)
                    }
                }
            }
    }

    public fun stop() {
        job?.cancel()
        // Clearing the reference makes a second stop a no-op, and a later start launches a fresh
        // collection.
        job = null
    }

    private suspend fun cacheSavedArticles(articleIds: Collection<NewsArticleIdentification>, url: URL) {
        // The saved set is read again for each feed URL in every update, so changes to it apply
        // from the next emission.
        val savedArticleIds = savedArticlesSource()

        for (newsArticleIdentification in articleIds) {
            if (newsArticleIdentification.publisherId !in savedArticleIds) {
                continue
            }
            // Already cached articles are skipped, so feeds that repeat an article do not trigger
            // another download.
            if (newsCache.containsArticle(newsArticleIdentification)) {
                continue
            }

            val article = try {
                newsNetworking.articleFeedArticle(newsArticleIdentification)
                    .valueOrThrow()
            } catch (throwable: Throwable) {
                // A failed fetch only skips this article; the rest of the feed is still processed.
                Log.warn(throwable)
                continue
            }
            try {
                newsCache.keepArticleForOffline(newsArticleIdentification, url, article.data)
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                // Assets are saved only for articles whose data was stored.
                continue
            }
            // A failure to save the article's assets is only logged
            try {
                assetSaver.cache(article.article, newsArticleIdentification)
            } catch (throwable: Throwable) {
                Log.warn(throwable)
            }
        }
    }
}
