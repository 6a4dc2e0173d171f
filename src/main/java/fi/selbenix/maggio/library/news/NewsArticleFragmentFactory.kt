/*
 * Builds NewsArticleFragment instances with their argument Bundle and hands them to
 * Provider.fragmentPresenter, which presents them under the tag "NewsArticleFragment". Local feed
 * articles go through createFragment, which merges swipe settings, chooses swiper content and
 * writes feed-position keys only when swiping stays enabled. Remote articles go through
 * createFragmentForRemoteArticle, which checks connectivity first and always builds a modal,
 * single-article fragment. The two push functions report whether a fragment was created, not
 * whether the presenter callback actually showed it.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource

object NewsArticleFragmentFactory {
    private fun createFragment(
        profile: UserProfile,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource,
        article: NewsArticle,
        groupId: String?,
        disableSwipe: Boolean,
        updateFrontTab: Boolean,
        modal: Boolean,
        forcedBackTitle: String?,
        content: NewsArticleFragment.DynamicFeedContent?,
    ): NewsArticleFragment {
        // Swiping is off if either the article itself or the caller disables it; the caller cannot
        // re-enable swiping for an article that has it disabled.
        val shouldDisableSwipe = article.swipeDisabled || disableSwipe

        // Uses the caller's dynamic feed content when given, and falls back to content built from
        // the profile, group and source feed whenever that branch yields null, including when
        // content is null.
        val articlesContent = content?.let { swiperContent(it) } ?: swiperContent(
            profile,
            groupId,
            article.sourceFeedUrl,
            shouldDisableSwipe,
            NewsArticleIdentification(article),
        )

        val args =
            Bundle().apply {
                putString("source_article_publisher_id", article.publisherId)
                putBoolean("should_disable_swiper", shouldDisableSwipe)
                // With swiping disabled these position keys are left out of the Bundle entirely,
                // so the fragment must not expect them in that case.
                if (!shouldDisableSwipe) {
                    putInt("source_article_feed_index", article.originalIndex)
                    putString("source_feed_url", article.sourceFeedUrl)
                    putString("group_id", groupId)
                }
                putParcelable("news_display_configuration", configuration)
                putParcelable("navigation_source", source)
                putBoolean("update_front_tab", updateFrontTab)
                putBoolean("modal", modal)
                putString("forced_back_title", forcedBackTitle)
                putParcelable("content", articlesContent)
                // The link extractor script is stored only when the whole appConfig → newsConfig →
                // script chain is non-null; otherwise the key is absent.
                profile.appConfig?.newsConfig?.universalLinkParserJs?.let { putString("articles_link_id_extractor_js", it) }
            }

        return NewsArticleFragment().apply { arguments = args }
    }

    private fun createFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
    ): Fragment? {
        // When offline, the user gets a long toast and null is returned, so no fragment is created
        // or pushed.
        if (!NetworkStateProvider(activity).isInternetConnectionAvailable()) {
            val errorMessage = activity.getString(R.string.ui_article_not_available_in_offline_mode)
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
            return null
        }

        val args =
            Bundle().apply {
                putString("source_article_publisher_id", article.publisherId)
                // Unlike createFragment, the feed index is always written here and no feed url or
                // group id is stored.
                putInt("source_article_feed_index", article.originalIndex)
                putParcelable("news_display_configuration", configuration)
                putParcelable("navigation_source", source)
                putBoolean("update_front_tab", updateFrontTab)
                // Remote articles are always opened modally, whatever the caller wants.
                putBoolean("modal", true)
                // The swiper holds only this one article, titled by its section title, or an empty
                // title when there is none.
                putParcelable(
                    "content",
                    ArticleSwiperContent(listOf(article), article.sectionTitle ?: ""),
                )
                userProfile.appConfig?.newsConfig?.universalLinkParserJs?.let { putString("articles_link_id_extractor_js", it) }
            }

        return NewsArticleFragment().apply { arguments = args }
    }

    fun pushNewsArticleFragment(
        profile: UserProfile,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource,
        article: NewsArticle,
        groupId: String?,
        disableSwipe: Boolean = false,
        updateFrontTab: Boolean = true,
        modal: Boolean = false,
        forcedBackTitle: String? = null,
        content: NewsArticleFragment.DynamicFeedContent? = null,
    ): Boolean {
        // Every caller-side default (swipe enabled, front tab updated, non-modal) is resolved here
        // before the Bundle is built.
        val fragment = createFragment(profile, configuration, source, article, groupId, disableSwipe, updateFrontTab, modal, forcedBackTitle, content)

        // The fragment is presented inside the callback passed to last, and nothing is presented
        // if that callback receives a null presenter.
        Provider.fragmentPresenter.last { fragmentPresenter ->
            fragmentPresenter?.presentFragment(
                fragment,
                "NewsArticleFragment",
                true,
            )
        }

        // The result is true even when the callback got no presenter, because creation of a local
        // fragment cannot fail.
        return true
    }

    fun pushNewsArticleFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
    ): Boolean {
        // A null fragment here means the offline branch ran and a toast has already been shown.
        val fragment = createFragmentForRemoteArticle(activity, article, configuration, source, updateFrontTab, userProfile)
        if (fragment != null) {
            Provider.fragmentPresenter.last { fragmentPresenter ->
                fragmentPresenter?.presentFragment(
                    fragment,
                    "NewsArticleFragment",
                    true,
                )
            }
            return true
        }

        // False tells callers, such as NewsArticleOpener.openRemoteArticle, that nothing was
        // pushed because there is no connection.
        return false
    }
}
