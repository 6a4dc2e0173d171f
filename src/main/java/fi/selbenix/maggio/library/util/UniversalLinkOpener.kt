/*
 * Routes a tapped link or action string to the matching screen. It reads the parser script from
 * the user's app config and lets UniversalLinkHandler classify the string, which also opens
 * articles itself. The handler's result is then dispatched to sign-in, registration, paywall,
 * edition, live audio, podcast, section or asset views. Each call builds a fresh handler, plus a
 * fresh remote article presenter when one is configured, and invalidates the handler before
 * dispatching. isUniversalLink runs the same parser only to test whether a URL is recognised.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.booklibraryui.BooksView
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.liveaudio.LiveAudioUtilsKt
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener
import fi.selbenix.maggio.library.ui.AssetWebViewFragment
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import kotlinx.coroutines.CoroutineScope

public class UniversalLinkOpener(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val navigationCoordinator: NavigationCoordinator,
    private val newsSectionOpenerFactory: NewsSectionOpenerFactory?,
    private val fragmentPresenter: FragmentPresenter,
    private val libraryViewController: LibraryViewController,
    private val scope: CoroutineScope,
) {
    private fun openAssetWebView(name: String, startingFragment: String?) {
        navigationCoordinator.showViewFromAsset(name, startingFragment)
    }

    private fun openAssetWebViewFragment(name: String) {
        fragmentPresenter.presentFragment(AssetWebViewFragment.create(name), "section asset")
    }

    private fun openLiveAudio(liveAudio: UniversalLinkParserResult.LiveAudio) {
        // With no live audio player this returns without playing anything, and the caller still
        // reports HANDLED.
        val liveAudioPlayer = BooksGateway.liveAudioPlayer() ?: return
        liveAudioPlayer.startPlayback(LiveAudioUtilsKt.toMetadata(liveAudio), liveAudio.fullPlayer)
    }

    private fun openPodcastEpisode(episodeRssId: String) {
        // Both podcast helpers return silently when no book library controller exists.
        val booksController = BooksGateway.bookLibraryController() ?: return
        val booksView = BooksView.Detail.PodcastEpisode(episodeIdentifier = PodcastIdentifier.EpisodeRssId(episodeRssId))
        booksController.openBooksView(booksView)
    }

    private fun openPodcastSeries(feedUrlString: String) {
        val booksController = BooksGateway.bookLibraryController() ?: return
        val booksView = BooksView.PodcastSeries(showIdentifier = PodcastIdentifier.FeedUrl(feedUrlString))
        booksController.openBooksView(booksView)
    }

    private fun openSectionUrl(result: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource) {
        // With no factory, or no opener from it, nothing is opened and no error is raised.
        val sectionOpener = newsSectionOpenerFactory?.newSectionOpener() ?: return
        sectionOpener.openSection(result, source)
    }

    /**
     * Returns true for any parse result other than None. Returns false when the app config, its
     * news config or the parser script is missing.
     */
    public fun isUniversalLink(url: String): Boolean {
        val newsConfig = userProfile.appConfig?.newsConfig ?: return false
        val ulpJS = newsConfig.universalLinkParserJs ?: return false
        // This throwaway parser is closed by use right after its single parse.
        val aHrefFromURL = UniversalLinkParser(ulpJS).use { it.parse(url) }
        return aHrefFromURL != UniversalLinkParserResult.None
    }


    public fun tryToOpenUniversalLink(
        userAction: String,
        source: NavigationSource,
        identification: NewsArticleIdentification?,
        finally: (userDidNotProceed: Boolean) -> Unit,
    ): SelectionItemAction {
        // Each missing config level ends the call with finally(false) and NOT_HANDLED before any
        // handler or presenter is built.
        val appConfig = userProfile.appConfig ?: run {
            finally(false)
            return SelectionItemAction.NOT_HANDLED
        }
        val newsConfig = appConfig.newsConfig ?: run {
            finally(false)
            return SelectionItemAction.NOT_HANDLED
        }
        val ulpJS = newsConfig.universalLinkParserJs ?: run {
            finally(false)
            return SelectionItemAction.NOT_HANDLED
        }
        // This is null when remote articles are not configured; the handler accepts a null
        // presenter.
        val remoteArticlesPresenter = newsConfig.remoteArticlesConfig?.let { remoteArticlesConfig ->
            NewsRemoteArticlePresenter(
                config = remoteArticlesConfig,
                scope = scope,
            )
        }
        // Only the sign-in and registration views receive this; it is null when no identification
        // is passed.
        val articleContext = identification?.let { ArticleContext(it, source) }
        val editionBookmarkOpener = EditionBookmarkOpener()
        val universalLinkHandler = UniversalLinkHandler(
            configJson = ulpJS,
            activity = activity,
            newsArticleProvider = newsArticleProvider,
            userProfile = userProfile,
            remoteArticlesPresenter = remoteArticlesPresenter,
        )
        val action = universalLinkHandler.tryToOpenUniversalLink(
            userAction = userAction,
            source = source,
            finally = finally)
        // Each handler serves one call, so it is invalidated as soon as it has produced an action;
        // the dispatch below uses only the returned value.
        universalLinkHandler.invalidate()
        // Sign-in, register and paywall open their view and then fall through to the final
        // HANDLED; the handler has already called finally(true) for them.
        when (action) {
            is UniversalLinkHandler.Action.SignIn -> {
                navigationCoordinator.showModalSignInView(
                    context = action.params,
                    articleContext = articleContext,
                )
            }
            is UniversalLinkHandler.Action.RegisterUser -> {
                navigationCoordinator.showModalRegisterUserView(
                    context = action.params,
                    articleContext = articleContext,
                )
            }
            is UniversalLinkHandler.Action.PurchaseFlow -> {
                navigationCoordinator.showIapPaywallView(
                    context = action.params,
                )
            }
            is UniversalLinkHandler.Action.ArticlePresented -> {
                return SelectionItemAction.HANDLED
            }
            is UniversalLinkHandler.Action.UlpResult -> {
                when (val result = action.result) {
                    is UniversalLinkParserResult.Article -> {
                        // handled above
                    }
                    is UniversalLinkParserResult.Edition -> {
                        val info = EditionOpeningInfo.fromUniversalLinkResult(result)
                        editionBookmarkOpener.openIssue(info)
                    }
                    is UniversalLinkParserResult.LiveAudio -> {
                        openLiveAudio(result)
                    }
                    is UniversalLinkParserResult.PodcastEpisode -> {
                        openPodcastEpisode(result.id)
                    }
                    is UniversalLinkParserResult.PodcastSeries -> {
                        openPodcastSeries(result.url)
                    }
                    is UniversalLinkParserResult.SectionAsset -> {
                        openAssetWebViewFragment(result.name)
                    }
                    is UniversalLinkParserResult.SectionFront -> {
                        libraryViewController.showTab(result.tabId)
                    }
                    is UniversalLinkParserResult.SectionFrontUrl -> {
                        openSectionUrl(result, source)
                    }
                    is UniversalLinkParserResult.WebViewAsset -> {
                        openAssetWebView(name = result.name, startingFragment = result.fragment)
                    }
                    is UniversalLinkParserResult.None -> {
                        return SelectionItemAction.NOT_HANDLED
                    }
                }
            }
            UniversalLinkHandler.Action.NotHandled -> {
                return SelectionItemAction.NOT_HANDLED
            }
        }
        // This is reached for the three modal actions and for every UlpResult except None. That
        // includes cases whose helper returned early without opening anything.
        return SelectionItemAction.HANDLED
    }

} // class UniversalLinkOpener
