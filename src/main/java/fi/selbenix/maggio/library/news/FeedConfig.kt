package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

/** The app config's "news_feed_config" under "news": settings shared by the news feeds. */
data class FeedConfig(
    val defaultAnalyticsData: Map<String, Any?>,
    val colorsConfig: NewsArticlesDisplayConfiguration,
    val mergeConfig: NewsFeedMergeConfiguration?,
    val triggerRefreshOnStoreKeys: Set<String>,
)
