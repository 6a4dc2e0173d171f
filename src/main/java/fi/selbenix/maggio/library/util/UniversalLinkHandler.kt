/*
 * Turns a user action string into an Action. It first checks the string against the purchase-flow
 * web view callbacks. Only when none match does it run the string through a UniversalLinkParser
 * built from the config JSON. Article results are opened here when an article provider exists, and
 * any other parser result is wrapped and returned for the caller to act on. finally is called
 * directly on every path except a successful article open, where it is handed to the article
 * opener's completion instead.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

public class UniversalLinkHandler(
    configJson: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * This is the only state the handler keeps; every parse goes through this instance, and
     * invalidate() forwards to it.
     */
    private val universalLinkParser: UniversalLinkParser = UniversalLinkParser(configJson)

    public fun invalidate() {
        universalLinkParser.invalidate()
    }

    /**
     * The three callback cases carry the callback's params, ArticlePresented and NotHandled come
     * only from the article branch, and UlpResult carries every other parser result, including
     * None.
     */
    public sealed interface Action {
        data object ArticlePresented : Action
        data object NotHandled : Action
        data class PurchaseFlow(val params: Map<String, String>) : Action
        data class RegisterUser(val params: Map<String, String>) : Action
        data class SignIn(val params: Map<String, String>) : Action
        data class UlpResult(val result: UniversalLinkParserResult) : Action
    }

    public fun tryToOpenUniversalLink(
        userAction: String,
        source: NavigationSource,
        finally: (userDidNotProceed: Boolean) -> Unit,
    ): Action {
        // Callbacks take priority over the parser: a match returns at once with finally(true), and
        // the parser never runs.
        when (val webViewCallback = PurchaseFlowWebViewCallbacks.onCallback(userAction)) {
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                finally(true)
                return Action.SignIn(webViewCallback.params)
            }
            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                finally(true)
                return Action.PurchaseFlow(webViewCallback.params)
            }
            is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                finally(true)
                return Action.RegisterUser(webViewCallback.params)
            }
            else -> { /* no sign-in, subscribe or register callback matching, carry on to ULP */ }
        }
        return when (val ulpResult = universalLinkParser.parse(userAction)) {
            is UniversalLinkParserResult.Article -> {
                if (newsArticleProvider != null) {
                    // finally is not called here; it is forwarded to the completion, so its
                    // argument comes from the opener rather than being fixed to true.
                    NewsArticleOpener(
                        newsArticleProvider = newsArticleProvider,
                        userProfile = userProfile,
                        activity = activity,
                        remoteArticlesPresenter = remoteArticlesPresenter,
                    ).openArticleId(
                        publisherId = ulpResult.id,
                        source = source,
                        disableSwipe = false,
                        updateFrontTab = true,
                        completion = { userDidNotProceed ->
                            finally(userDidNotProceed)
                        }
                    )
                    Action.ArticlePresented
                } else {
                    finally(true)
                    Action.NotHandled
                }
            }
            else -> {
                finally(true)
                Action.UlpResult(ulpResult)
            }
        }
    }
} // class UniversalLinkHandler
