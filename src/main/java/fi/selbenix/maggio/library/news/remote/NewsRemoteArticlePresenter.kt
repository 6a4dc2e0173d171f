/*
 * Shows a remote article by id. It launches a coroutine on the given scope, downloads and parses
 * the article, and on success pushes a fragment that displays it. The outcome goes to the optional
 * callback. Any exception from the download or parse is caught and reported as false.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragmentFactory
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope

class NewsRemoteArticlePresenter(
    val config: RemoteArticlesConfig,
    val scope: CoroutineScope,
) {
    private val urlAsyncFactory = Provider.static.urlAsyncFactory

    fun presentArticleWithId(
        articleId: String,
        activity: Activity,
        source: NavigationSource,
        updateFrontTab: Boolean,
        profile: UserProfile,
        completion: ((Boolean) -> Unit)?
    ) {
        // Each call builds a new downloader from the config's base URL and the factory taken from
        // Provider.
        val downloadArticle = NewsArticleDownloader(
            baseUrl = config.remoteArticlesDownloadBaseUrl,
            urlAsyncFactory = urlAsyncFactory,
        )
        launchWithOuterScope(scope) {
            val result = kotlin.runCatching {
                downloadArticle.downloadArticle(articleId)
            }
            // A null exception means the download succeeded, so the getOrThrow below cannot throw.
            if (result.exceptionOrNull() == null) {
                val article = result.getOrThrow()
                val pushedArticleFragment = NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                    activity = activity,
                    article = article,
                    configuration = config.singleArticleDisplayConfiguration,
                    source = source,
                    updateFrontTab = updateFrontTab,
                    userProfile = profile
                )
                // The callback gets whatever the fragment push returned, which may itself be
                // false.
                completion?.invoke(pushedArticleFragment)
            } else {
                // Download or parse failures reach the caller only as false; the exception is
                // dropped.
                completion?.invoke(false)
            }
        }
    }
}
