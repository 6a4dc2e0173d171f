/*
 * Receives Firebase messages and token refreshes. Messages go straight to the notifications
 * manager. A new token is written to legacy preferences under TOKEN_KEY, the key
 * PushNotificationRegisterer reads, before the manager is asked to update registration.
 */
package fi.selbenix.maggio.library.notifications

import androidx.core.content.edit

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.maggio.library.Provider

class RichiePushFirebaseMessagingService : FirebaseMessagingService() {
    private val notificationsManager = Provider.static.notificationsManager

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        notificationsManager.processMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        @Suppress("deprecation")
        legacyPreferences(this).edit {
            putString(TOKEN_KEY, token)
        }

        notificationsManager.updateRegistration()
    }

    companion object {
        const val TOKEN_KEY = "push_instance_token"
    }
}
