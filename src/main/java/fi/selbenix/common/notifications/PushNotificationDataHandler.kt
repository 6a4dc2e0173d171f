package fi.selbenix.common.notifications

import android.app.Activity

/** Shows a push notification made from the message's data. */
interface PushNotificationDataHandler {
    /** [channelId] is the string resource of the notification channel's id. */
    fun handleNotification(
        data: Map<String, String>,
        channelId: Int,
        smallIcon: Int,
        richieActivityClass: Class<out Activity>,
        priority: Int,
    )
}
