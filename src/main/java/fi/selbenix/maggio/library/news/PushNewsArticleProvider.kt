/*
 * Looks up a news article by publisher item id across the news feeds of the given tabs.
 * findArticleForPublisherItemId first searches the feeds already loaded. On a miss, it asks every
 * feed provider to update and searches again after each update. The callback is called once,
 * either with the match or, after all providers have reported, with nulls.
 */
package fi.selbenix.maggio.library.news

import androidx.annotation.VisibleForTesting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

class PushNewsArticleProvider(
    private val tabConfigurations: Array<TabConfiguration>,
) {

    @VisibleForTesting
    internal fun articleForPublisherItemId(publisherItemId: String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        for (tabConfiguration in tabConfigurations) {
            val newsFeedConfig = tabConfiguration.newsFeedConfig ?: continue

            val newsFeedProvider = getNewsFeedProviderFactory()?.getNewsFeedProvider(configuration = newsFeedConfig) ?: continue
            val article = newsFeedProvider.feed?.articles
                ?.firstOrNull { article -> article.publisherId == publisherItemId }
            if (article != null) {
                return Pair(article, newsFeedConfig)
            }
        }
        return null
    }

    private fun getNewsFeedProviderFactory(): NewsFeedProviderFactory? {
        // Null when Provider.async is null, so every tab then counts as having no provider.
        return Provider.async?.newsFeedProviderFactory
    }

    private fun updateFeeds(
        publisherItemId: String,
        callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit,
    ) {
        // Tabs without a news feed config and feeds without a provider are skipped. With none
        // left, no update runs and the callback is invoked with a null result.
        val newsFeedClientConfigurations = tabConfigurations.mapNotNull { tabConfiguration ->
            tabConfiguration.newsFeedConfig
        }
        val newsFeedProviders = newsFeedClientConfigurations.mapNotNull { newsFeedClientConfiguration ->
            getNewsFeedProviderFactory()?.getNewsFeedProvider(configuration = newsFeedClientConfiguration)
        }

        if (newsFeedProviders.isEmpty()) {
            callback(null, null)
            return
        }

        // Every provider starts as not reported. Example with three providers: if the second one
        // reports and the search now matches, the callback fires and found blocks further calls.
        // If no report yields a match, the last report finds no false left and the callback gets
        // nulls.
        val updateStatuses = newsFeedProviders.associateWith { false }.toMutableMap()
        var found = false
        for (newsFeedProvider in newsFeedProviders) {
            newsFeedProvider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(
                    feedId: String,
                    feed: NewsFeed?,
                ) {
                    // Removing the listener means each provider is counted for one update only.
                    newsFeedProvider.removeListener(this)

                    updateStatuses[newsFeedProvider] = true
                    if (found) {
                        return
                    }
                    // This searches all tabs again, not only the feed that just updated.
                    val article = articleForPublisherItemId(publisherItemId)
                    if (article != null) {
                        callback(article.first, article.second)
                        found = true
                    } else if (!updateStatuses.values.contains(false)) {
                        callback(null, null)
                    }
                }
            })
            // The listener is registered before update(), so a result reported during that call is
            // not missed.
            newsFeedProvider.update()
        }
    }

    fun findArticleForPublisherItemId(
        publisherItemId: String,
        callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit,
    ) {
        val article = articleForPublisherItemId(publisherItemId)
        if (article != null) {
            callback(article.first, article.second)
        } else {
            updateFeeds(publisherItemId, callback)
        }
    }
}
