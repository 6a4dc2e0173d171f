package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * A tap on a push notification that named an article: the article's publisher id, whether the
 * article could be opened, and the notification's data.
 */
data class PushArticleTapInfo(
    val publisherId: String,
    val isOpened: Boolean,
    val notificationData: Map<String, String>,
)

private const val PUSH_NOTIFICATION_TAPPED = "Push notification: tapped"
private const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS = "Push notifications: subscription status"
private const val PUSH_SETTINGS_MASTER_SWITCH_CHANGED = "Push notification settings: master switch changed"
private const val PUSH_SETTINGS_TOPIC_CHANGED = "Push notification settings: topic changed"

/**
 * [info] is null when the notification opened no article.
 */
fun userDidTapAPushNotification(info: PushArticleTapInfo?) {
    val event = Event.create(PUSH_NOTIFICATION_TAPPED)
    if (info != null) {
        event.setAttribute("PublisherItemId", info.publisherId)
        event.setAttribute("ArticleOpened", info.isOpened)
        event.setAttribute("push_notification", info.notificationData)
    }
    LibraryAnalytics.write(event)
}

/**
 * The push token and the topics that it is registered to.
 */
fun sendNotificationsSubscriptionStatus(token: String, topics: Array<String>) {
    LibraryAnalytics.write(
        Event.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
            .withAttribute("Token", token)
            .withAttribute("Topics", topics.toList())
    )
}

fun onMasterSwitchChange(enabled: Boolean) {
    LibraryAnalytics.write(Event.create(PUSH_SETTINGS_MASTER_SWITCH_CHANGED).withAttribute("Enabled", enabled))
}

fun onTopicDidChangeSelection(identifier: String, enabled: Boolean) {
    LibraryAnalytics.write(
        Event.create(PUSH_SETTINGS_TOPIC_CHANGED)
            .withAttribute("TopicIdentifier", identifier)
            .withAttribute("Enabled", enabled)
    )
}
