package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Notification channels of the app. Only Android 8 (API 26) and later have channels; on older
 * versions these calls do nothing.
 */
object NotificationUtils {
    /**
     * Creates the channel, or updates the name of an existing one. Download progress notifications
     * are silent (low importance); push notifications use the default importance.
     */
    fun configureNotificationChannel(
        applicationContext: Context,
        channelId: String,
        name: String,
        isDownloadNotification: Boolean,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val importance = if (isDownloadNotification) {
            NotificationManager.IMPORTANCE_LOW
        } else {
            NotificationManager.IMPORTANCE_DEFAULT
        }
        val channel = NotificationChannel(channelId, name, importance)
        notificationManager(applicationContext).createNotificationChannel(channel)
    }

    /**
     * Deleting a channel that does not exist does nothing.
     */
    fun deleteNotificationChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        notificationManager(context).deleteNotificationChannel(channelId)
    }

    private fun notificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
