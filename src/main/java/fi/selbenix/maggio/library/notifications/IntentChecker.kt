/*
 * Routes an incoming activity Intent to the first handler that claims it: a universal link, a news
 * article, an edition bookmark, a library tab, an external browser URL, and finally the
 * notifications manager. checkIntent reads the intent source and any notification description from
 * extras, then tries the handlers in that fixed order. A handler returns null when its trigger
 * extra or a needed collaborator is missing, and that null passes the intent on. Push-tap
 * analytics for notification intents is sent from the article-opening callback, or after the chain
 * when no article was opened.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.util.UniversalLinkOpener

/**
 * Nullable collaborators turn off the handlers that need them; for example, without
 * newsArticleProvider no article route is ever attempted.
 */
class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
    private val universalLinkOpener: UniversalLinkOpener?,
    private val notificationsManager: NotificationsManager,
    private val libraryViewController: LibraryViewController?,
) {
    /**
     * checkIntent only checks whether the result is DidOpenArticle.
     */
    sealed interface Result {
        data object UniversalLink : Result
        data object DidOpenArticle : Result
        data object Bookmark : Result
        data object ShowTab : Result
        data object OpenExternalUrl : Result
    }

    fun checkIntent(
        intent: Intent,
    ) {
        // Below API 33 the typed overload does not exist, so the untyped call and a safe cast give
        // null for a missing or wrong-typed extra.
        @Suppress("DEPRECATION")
        val intentSource =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("intent-source", IntentSource::class.java)
            } else {
                intent.getSerializableExtra("intent-source") as? IntentSource
            }

        @Suppress("DEPRECATION")
        val notificationDescription =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("notification_description", NotificationAlertDescription::class.java)
            } else {
                intent.getParcelableExtra<Parcelable?>("notification_description") as? NotificationAlertDescription
            }

        // Because the universal link is tried first, an intent carrying both "universal-link" and
        // "tab-id" only opens the link.
        val result = openUniversalLink(intent, intentSource, notificationDescription)
            ?: openArticle(intent, intentSource, notificationDescription)
            ?: openBookmark(intent)
            ?: showTab(intent)
            ?: openExternalUrl(intent)
            ?: notificationsManager.processMessage(intent.extras)

        // Opened articles report the push tap themselves.
        if (result !is Result.DidOpenArticle && intentSource == IntentSource.NOTIFICATION) {
            userDidTapAPushNotification(null)
        }
    }

    private fun openArticle(
        intent: Intent,
        intentSource: IntentSource?,
        notificationDescription: NotificationAlertDescription?
    ): Result.DidOpenArticle? {
        val provider = newsArticleProvider ?: return null
        val newsArticleOpener = NewsArticleOpener(
            provider,
            userProfile,
            activity,
            remoteArticlePresenter
        )
        val articleOpener = IntentArticleOpener(activity, newsArticleOpener)

        // The Boolean from openArticleFromIntent becomes DidOpenArticle when true, or null when
        // false so the chain continues. The callback reports the tap with the opened flag and uses
        // "unknownId" when the intent has no publisher item id.
        return articleOpener.openArticleFromIntent(intent) { isOpened ->
            if (intentSource == IntentSource.NOTIFICATION) {
                val publisherId = articleOpener.getPublisherItemIdFromIntent(intent) ?: "unknownId"
                userDidTapAPushNotification(PushArticleTapInfo(publisherId, isOpened, notificationDescription?.data ?: emptyMap()))
            }
        }.let { Result.DidOpenArticle.takeIf { _ -> it } }
    }

    private fun openUniversalLink(
        intent: Intent,
        intentSource: IntentSource?,
        notificationDescription: NotificationAlertDescription?
    ): Result.UniversalLink? {
        // Once this extra is present the method always returns UniversalLink, even when no opener
        // exists or opening fails, so later handlers never run.
        val universalLink = intent.extras?.getString("universal-link") ?: return null
        // A missing source is treated as a push notification and gets the notification data, or an
        // empty map.
        val navigationSource = when (intentSource) {
            null, IntentSource.NOTIFICATION -> NavigationSource.PushNotification(notificationDescription?.data ?: emptyMap())
            IntentSource.UNIVERSAL_LINK -> NavigationSource.UniversalLink(universalLink)
        }

        // A null opener makes action null, which is not NOT_HANDLED, so no fallback runs.
        val action = universalLinkOpener?.tryToOpenUniversalLink(
            universalLink,
            navigationSource,
            null
        ) { }

        if (action == SelectionItemAction.NOT_HANDLED) {
            // There are two paths to the browser. A false return means the article route was never
            // started, and a later false in the callback means it was started but failed.
            val openedCallbackHandled = openArticleFromUnhandledUniversalLink(
                universalLink,
                navigationSource,
                remoteArticlePresenter
            ) { openedCallbackHandled ->
                if (!openedCallbackHandled) {
                    Log.warn { "Could not open article, opening as external URL: $universalLink" }
                    // Last resort: we'll try to open this in the external browser as-is.
                    openAsExternalLink(universalLink)
                }
            }

            if (!openedCallbackHandled) {
                openAsExternalLink(universalLink)
            }
        }

        return Result.UniversalLink
    }

    private fun openAsExternalLink(external: String) {
        CommonIntentLauncher.openUrlInExternalBrowser(external, activity)
    }

    /**
     * Returns true only after handing the open to NewsArticleOpener, whose outcome then arrives
     * through openedCallback. False means one of the preconditions below failed.
     */
    private fun openArticleFromUnhandledUniversalLink(
        universalLink: String,
        navigationSource: NavigationSource,
        remoteArticlePresenter: NewsRemoteArticlePresenter?,
        openedCallback: (Boolean) -> Unit
    ): Boolean {
        val provider = newsArticleProvider ?: return false
        val redirectUrlScheme = activity.getString(R.string.m_login_url_scheme)
        // Only links whose scheme equals the login redirect scheme resource are treated as article
        // returns; other schemes return false.
        if (Uri.parse(universalLink).scheme != redirectUrlScheme) return false

        // The publisher id comes from an ArticleContext held under "ArticleContext", not from the
        // link itself.
        val articleContext = TemporaryObjectHolder.INSTANCE.consume<ArticleContext>("ArticleContext") ?: return false

        NewsArticleOpener(
            provider,
            userProfile,
            activity,
            remoteArticlePresenter
        ).openArticleId(
            articleContext.publisherId,
            navigationSource,
            false,
            true,
            openedCallback
        )

        return true
    }

    private fun openBookmark(intent: Intent): Result.Bookmark? {
        val extras = intent.extras ?: return null
        // A null from fromBundle means the extras do not describe an edition, so the chain moves
        // on.
        val issue = EditionOpeningInfo.fromBundle(extras) ?: return null
        EditionBookmarkOpener().openIssue(issue)

        return Result.Bookmark
    }

    private fun showTab(intent: Intent): Result.ShowTab? {
        val tab = intent.extras?.getString("tab-id") ?: return null
        // ShowTab is returned even without a libraryViewController, so a tab-id extra still stops
        // the chain.
        libraryViewController?.showTab(tab)

        return Result.ShowTab
    }

    private fun openExternalUrl(intent: Intent): Result.OpenExternalUrl? {
        val url = intent.extras?.getString("external-browser-url") ?: return null

        CommonIntentLauncher.openUrlInExternalBrowser(url, activity)

        return Result.OpenExternalUrl
    }
}
