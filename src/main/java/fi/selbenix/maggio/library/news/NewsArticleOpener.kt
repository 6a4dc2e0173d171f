/*
 * Opens news articles by publisher id or as remote articles, pushing them through
 * NewsArticleFragmentFactory and reporting the outcome to a completion callback. An id is first
 * looked up among local articles. A miss goes to the optional remote presenter, and a hit is
 * pushed modally with a tab group id derived from the profile's app configuration. Every branch of
 * openArticleId ends in exactly one completion call, made here or handed to the remote presenter.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity

import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * Resolution order is no app config → null; no tab groups → a fixed single-group id; no tab
     * configurations, no tab for this feed, or no group containing it → null.
     */
    private fun groupIdForFeedUrl(feedUrl: String?): String? {
        val appConfig = userProfile.appConfig ?: return null
        // An app without tab groups is a single group app, so use a mocked group id
        val tabGroups = appConfig.tabGroups ?: return "_richie_library_"
        val tabConfigurations = appConfig.tabConfigurations ?: return null
        // The first tab whose feed url equals feedUrl wins. With a null feedUrl, a tab with no
        // feed config or no url also matches.
        val foundTabConfiguration = tabConfigurations.find { it.newsFeedConfig?.url == feedUrl } ?: return null
        // A tab without an identifier never matches a group.
        val linkedTabGroup = tabGroups.find { group -> foundTabConfiguration.identifier?.let { group.hasTabId(it) } == true }
        return linkedTabGroup?.name
    }

    fun openArticleId(
        publisherId: String,
        source: NavigationSource,
        disableSwipe: Boolean,
        updateFrontTab: Boolean,
        completion: ((Boolean) -> Unit)?,
    ) {
        // All branching happens in the provider's callback, so the completion runs whenever that
        // lookup answers.
        newsArticleProvider.findArticleForPublisherItemId(publisherId) { article, feedConfiguration ->
            if (article == null && remoteArticlesPresenter != null) {
                remoteArticlesPresenter.presentArticleWithId(publisherId, activity, source, updateFrontTab, userProfile, completion)
            } else if (article == null || feedConfiguration == null) {
                Log.warn("Did not get required information for showing article.")
                completion?.invoke(false)
            } else {
                val groupId = groupIdForFeedUrl(feedConfiguration.url)

                RichieErrorReporting.addBreadcrumb("Opening article from id, origin is push notification, link or universal link")
                // A missing group id is reported as an error, but the article is still pushed,
                // with a null group id.
                if (groupId == null) {
                    RichieErrorReporting.sendErrorReport(
                        "Article was found among our local articles but we don't have a group id for it.",
                        "Extra info",
                        mapOf(
                            "PUBLISHER_UUID" to article.publisherId,
                            "SECTION_URL" to article.sourceFeedUrl,
                            "FEED_CONFIG_URL" to feedConfiguration.url,
                        ),
                    )
                }

                val didPush =
                    NewsArticleFragmentFactory.pushNewsArticleFragment(
                        profile = userProfile,
                        configuration = feedConfiguration.articlesDisplayConfiguration,
                        source = source,
                        article = article,
                        groupId = groupId,
                        disableSwipe = disableSwipe,
                        updateFrontTab = updateFrontTab,
                        modal = true,
                    )

                completion?.invoke(didPush)
            }
        }
    }

    /**
     * The completion receives false only when the factory found no connection. The display
     * configuration is null when there is no remote presenter.
     */
    fun openRemoteArticle(
        article: NewsArticle,
        source: NavigationSource,
        completion: (Boolean) -> Unit,
    ) = completion(
        NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
            activity = activity,
            article = article,
            configuration = remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration,
            source = source,
            updateFrontTab = false,
            userProfile = userProfile,
        ),
    )
}
