package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Opens the article that a notification's launch intent names with its "publisher-item-id" extra.
 */
internal class IntentArticleOpener(
    private val activity: Activity,
    private val newsArticleOpener: NewsArticleOpener,
) {
    fun getPublisherItemIdFromIntent(intent: Intent): String? =
        intent.extras?.getString(NotificationAlertDescription.KEY_PUBLISHER_ITEM_ID)

    /**
     * Returns false, and calls nothing, when the intent names no article. Otherwise the article
     * is looked up and [completion] tells whether it was shown. The extra is removed from the
     * activity's intent, so that a recreated activity does not open the article again.
     */
    fun openArticleFromIntent(intent: Intent, completion: (Boolean) -> Unit): Boolean {
        val publisherItemId = getPublisherItemIdFromIntent(intent) ?: return false
        val extras = intent.extras
        val notificationData = NotificationAlertDescription.dataKeys
            .mapNotNull { key -> extras?.getString(key)?.let { key to it } }
            .toMap()

        activity.intent?.removeExtra(NotificationAlertDescription.KEY_PUBLISHER_ITEM_ID)

        newsArticleOpener.openArticleId(
            publisherItemId,
            NavigationSource.PushNotification(notificationData),
            false,
            true,
            completion,
        )
        return true
    }
}
