/*
 * Groups the news settings and builds a feed client configuration for any URL.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

data class NewsConfig(
    val articleViewTopBarScrollBehavior: ArticleViewTopBarScrollBehavior,
    val asjs: String?,
    val remoteArticlesConfig: RemoteArticlesConfig?,
    val universalLinkParserJs: String?,
    val feedFilterFunctionJs: String?,
    val feedConfig: FeedConfig,
    val sectionBaseUrl: String?
) {

    /**
     * Every URL passed here gets the same merge, colour and refresh-trigger settings taken from
     * feedConfig.
     */
    fun newsFeedClientConfiguration(url: String) = NewsFeedClientConfiguration(
        url = url,
        mergeConfig = feedConfig.mergeConfig,
        articlesDisplayConfiguration = feedConfig.colorsConfig,

        triggerRefreshOnStoreKeys = feedConfig.triggerRefreshOnStoreKeys
    )
}
