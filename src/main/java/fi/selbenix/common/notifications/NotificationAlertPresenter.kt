/*
 * Turns an incoming push payload into a system notification whose tap opens the given activity,
 * with the payload's routing values passed as extras. handleNotification parses the map through
 * NotificationAlertDescription.create and drops any payload that create rejects. It then builds
 * the notification on the channel named by the channelId string resource and posts it under the
 * description's identifier.
 */
package fi.selbenix.common.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat

class NotificationAlertPresenter(
    private val context: Context
): PushNotificationDataHandler {

    companion object {
        const val KEY_NOTIFICATION_DESCRIPTION = "notification_description"
    }

    override fun handleNotification(
        data: Map<String, String>,
        channelId: Int,
        smallIcon: Int,
        richieActivityClass: Class<out Activity>,
        priority: Int,
    ) {
        val description = NotificationAlertDescription.create(data) ?: return

        val builder = NotificationCompat.Builder(
            context,
            context.getString(channelId)
        )
            .setSmallIcon(smallIcon)
            .setContentTitle(description.title)
            .setPriority(priority)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // Without a body the notification shows only the title. BigTextStyle lets a long body
        // expand instead of being cut to one line.
        description.body?.let { body ->
            builder.setContentText(body)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)

        builder.setAutoCancel(true)

        val resultIntent = Intent(context, richieActivityClass).apply {
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
            // removes the activities already in the task before the target starts.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            description.publisherItemId?.let { putExtra(NotificationAlertDescription.KEY_PUBLISHER_ITEM_ID, it) }
            description.externalBrowserUrl?.let { putExtra(NotificationAlertDescription.KEY_EXTERNAL_BROWSER_URL, it) }
            description.tabId?.let { putExtra(NotificationAlertDescription.KEY_TAB_ID, it) }
            description.url?.let { putExtra(NotificationAlertDescription.KEY_URL, it) }
            putExtra(KEY_NOTIFICATION_DESCRIPTION, description)
        }

        // A time-based request code keeps each PendingIntent distinct, because intents that differ
        // only in their extras would otherwise resolve to the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            resultIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        builder.setContentIntent(pendingIntent)

        context.getSystemService(Context.NOTIFICATION_SERVICE).let {
            (it as NotificationManager).notify(
                description.notificationIdentifier,
                builder.build()
            )
        }
    }
}
