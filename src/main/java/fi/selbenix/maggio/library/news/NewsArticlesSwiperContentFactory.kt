/*
 * Builds the article list shown by an article swiper from news feeds. One overload reads the feed
 * already attached to a dynamic feed content. The other first gathers tab configurations, falling
 * back in turn to the app config's tabs for the group and then to all app config tabs. It then
 * loads each configured feed URL through the async feed provider factory and filters the articles
 * with excludeArticlePolicy. When identification is used, it also removes repeated articles.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A missing feed or section gives an empty article list and an empty name rather than failing.
 */
fun swiperContent(content: NewsArticleFragment.DynamicFeedContent): ArticleSwiperContent {
    val values = content.feedProvider.feed?.articles?.toList() ?: emptyList()
    val name = content.feedProvider.feed?.section?.name ?: ""

    return ArticleSwiperContent(values, name)
}

// With identification only the identified article is kept; otherwise articles that
// cannot be swiped to are left out.
private fun excludeArticlePolicy(
    newsArticle: NewsArticle,
    useIdentification: Boolean,
    identifier: NewsArticleIdentification? = null
) = when {
    // A null identifier never equals a built identification, so with identification on and no
    // identifier every article is dropped.
    useIdentification -> NewsArticleIdentification(newsArticle) != identifier
    else -> newsArticle.swipeDisabled || newsArticle.externalBrowserUrl != null
}

fun swiperContent(
    userProfile: UserProfile,
    tabId: String?,
    sourceFeedUrl: String?,
    useIdentification: Boolean,
    identifier: NewsArticleIdentification? = null
): ArticleSwiperContent {
    // With a null tabId the tabs of every group are flattened into one array.
    var listTabConfiguration = if (tabId != null) {
        CurrentTabListHolder.getTabsConfiguration()[tabId] ?: emptyArray()
    } else {
        CurrentTabListHolder.getTabsConfiguration().values.flatMap {
            it.toList()
        }.toTypedArray()
    }

    if (listTabConfiguration.isEmpty()) {
        listTabConfiguration = userProfile.appConfig?.getTabsForGroup(tabId)?.toTypedArray()
            ?: emptyArray()
    }

    if (listTabConfiguration.isEmpty()) {
        listTabConfiguration = userProfile.appConfig?.tabConfigurations ?: emptyArray()
    }

    // Keyed by URL, so when two tabs share a URL the later tab's configuration wins, while
    // newsFeedUrls still lists that URL twice.
    val newsFeedUrlConfigurationMap = HashMap<String, TabConfiguration>()
    val newsFeedUrls =
        listTabConfiguration.mapNotNull { tabConfiguration ->
            val url = tabConfiguration.newsFeedConfig?.url
            if (url != null) {
                newsFeedUrlConfigurationMap[url] = tabConfiguration
            }
            url
        }
    var articlesList = mutableListOf<NewsArticle>()
    var listTitle: String? = null
    var contentFilePath: String? = null
    // If Provider.async is null every feed resolves to null and the result has no articles.
    val newsFeedProviderFactory = Provider.async?.newsFeedProviderFactory
    for (url in newsFeedUrls) {
        val tabConfiguration = newsFeedUrlConfigurationMap[url]
        val mergeConfig = tabConfiguration?.newsFeedConfig?.mergeConfig
        val newsFeed = newsFeedProviderFactory?.getNewsFeedProvider(
            url,
            mergeConfig,
            tabConfiguration?.newsFeedConfig?.triggerRefreshOnStoreKeys ?: setOf()
        )?.feed
        // Title and content path come only from a feed matching the tab id or source URL. If
        // several match, the last one wins, and with identification both stay unset.
        if ((url == tabId || url == sourceFeedUrl) && !useIdentification) {
            contentFilePath = newsFeed?.contentFilePath
            listTitle = tabConfiguration?.name
        }

        val articles = newsFeed?.articles ?: emptyList()
        val excludedArticles =
            articles.filterNot { excludeArticlePolicy(it, useIdentification, identifier) }
        articlesList.addAll(excludedArticles)
    }

    if (useIdentification) {
        // Drop duplicates of the same article coming from several feeds
        val existingArticleIdentifications = HashSet<NewsArticleIdentification>()
        // HashSet.add returns false for an identification already seen, so the first occurrence is
        // kept and the order is preserved.
        articlesList =
            articlesList.filter { existingArticleIdentifications.add(NewsArticleIdentification(it)) }
                .toMutableList()
    }

    return ArticleSwiperContent(articlesList, listTitle ?: "", contentFilePath)
}
