package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.notifications.NotificationAlertPresenter
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

/**
 * The push notification part of the current app config, and the handler that turns a push
 * message's data into a notification.
 */
class PushNotificationConfigProvider(
    private val userProfile: UserProfile,
) {
    /**
     * Null while there is no app config, or when the app config has no push notifications.
     */
    val pushNotificationConfig: PushNotificationsConfiguration?
        get() = userProfile.pushNotificationsConfiguration

    /**
     * Every data key that a push message may carry for one of the notification kinds.
     */
    val pushNotificationDataKeys: List<String>
        get() = (NotificationAlertDescription.dataKeys + NotificationIssueBookmarkDescription.dataKeys).distinct()

    /**
     * Edition bookmark messages open the edition page; all other messages are shown as alerts.
     */
    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler =
        object : PushNotificationDataHandler {
            private val alertPresenter = NotificationAlertPresenter(context)

            override fun handleNotification(
                data: Map<String, String>,
                channelId: Int,
                smallIcon: Int,
                richieActivityClass: Class<out Activity>,
                priority: Int,
            ) {
                if (NotificationIssueBookmarkDescription.isValidIssueBookmark(data)) {
                    showIssueBookmark(context, data, channelId, smallIcon, richieActivityClass, priority)
                } else {
                    alertPresenter.handleNotification(data, channelId, smallIcon, richieActivityClass, priority)
                }
            }
        }

    /**
     * The tap intent carries the extras that IntentChecker reads to open the edition at the page.
     */
    private fun showIssueBookmark(
        context: Context,
        data: Map<String, String>,
        channelId: Int,
        smallIcon: Int,
        richieActivityClass: Class<out Activity>,
        priority: Int,
    ) {
        val description = NotificationIssueBookmarkDescription.create(data) ?: return

        val resultIntent = Intent(context, richieActivityClass).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            description.issueGuid?.let { putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_GUID, it) }
            description.issueTitle?.let { putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_TITLE, it) }
            description.issueProductTag?.let { putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_PRODUCT_TAG, it) }
            // As text, like the rest of the push data that the launch passes on.
            description.issuePage?.let { putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_PAGE, it.toString()) }
            data[NotificationIssueBookmarkDescription.KEY_TASK_ID]?.let {
                putExtra(NotificationIssueBookmarkDescription.KEY_TASK_ID, it)
            }
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            resultIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, context.getString(channelId))
            .setSmallIcon(smallIcon)
            .setContentTitle(description.issueTitle)
            .setContentText(description.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
            .setPriority(priority)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(description.notificationIdentifier, notification)
    }
}
