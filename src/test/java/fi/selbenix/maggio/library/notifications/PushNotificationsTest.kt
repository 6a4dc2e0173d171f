/*
 * Drives the Firebase messaging service directly in the started app. The companion points the
 * registration URL at a RecordingServer that answers with a push user token. The first test checks
 * the registration body, the stored push user token, and an article alert. It then checks a bundle
 * alert sent through processMessage and an edition bookmark named by guid. Notifications are read
 * from the shadow NotificationManager and cleared between cases, so single() sees one. The second
 * test checks a bookmark named by title and product tag.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.RecordingServer
import fi.selbenix.maggio.library.ServicesTestApp
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.ui.intentWithExtras
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Push notifications in the started app: the token that Firebase hands to the messaging service
 * is registered with the app config's registration URL (a server on 127.0.0.1) and the push user
 * token answered is kept; received messages are shown as notifications whose taps open the
 * launcher with the article, or the edition page, that they name.
 */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    companion object {
        private lateinit var registrationServer: RecordingServer

        @BeforeClass
        @JvmStatic
        fun startServers() {
            // Every request to this path gets the same answer, whose token the app must keep.
            registrationServer = RecordingServer(mapOf("/push/register" to """{"token":"push-user-1"}"""))
            ServicesTestApp.start(
                """"push_notifications_configuration": {"push_app_id": "app-1",
                   "registration_url": "${registrationServer.baseUrl}/push/register",
                   "topics_description": "Topics",
                   "topics": [{"id": "breaking", "auto_enable": true}, {"id": "sports", "name": "Sports"}]}""",
            )
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            ServicesTestApp.stop()
            registrationServer.stop()
        }
    }

    /**
     * Shared by both tests for the notification service and for building the library intent.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun registersTheTokenAndShowsReceivedMessages() {
        ServicesTestApp.launchLibrary().use {
            // Robolectric's create() runs the service's onCreate before the calls below.
            val service = Robolectric.buildService(RichiePushFirebaseMessagingService::class.java).create().get()
            // Stands in for Firebase handing the app a fresh token, which starts the registration.
            service.onNewToken("fcm-token-1")

            // Waits for a recorded request and parses its body as JSON.
            val registration = JSONObject(ServicesTestApp.waitFor { registrationServer.requests.lastOrNull() }.body)
            assertEquals("fcm-token-1", registration.getString("firebase_registration_id"))
            assertEquals("app-1", registration.getString("app_id"))
            // The unnamed topic follows its auto_enable; the named one is off until the user turns it on.
            assertEquals("[\"breaking\"]", registration.getJSONArray("topics").toString())
            // The server's answer, push-user-1, ends up in notificationsManager.
            ServicesTestApp.waitUntil { Provider.static.notificationsManager.pushUserToken.value == "push-user-1" }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The shadow records every posted notification.
            val notifications = shadowOf(notificationManager)
            // Data carrying publisher-item-id names an article.
            service.onMessageReceived(
                RemoteMessage.Builder("app@fcm")
                    .addData("title", "Storm warning")
                    .addData("body", "Strong winds tonight")
                    .addData("publisher-item-id", "article-7")
                    .build()
            )
            ServicesTestApp.waitUntil { notifications.allNotifications.isNotEmpty() }
            // single() also checks that exactly one notification was posted.
            val alert = notifications.allNotifications.single()
            assertEquals("Storm warning", shadowOf(alert).contentTitle.toString())
            assertEquals("Strong winds tonight", shadowOf(alert).contentText.toString())
            // The intent that tapping the alert would send.
            val alertTap = shadowOf(alert.contentIntent).savedIntent
            assertEquals(LaunchActivity::class.java.name, alertTap.component!!.className)
            assertEquals("article-7", alertTap.getStringExtra("publisher-item-id"))

            // A launch bundle with an alert's data is shown as that alert, not taken for a bookmark.
            Provider.static.notificationsManager.processMessage(Bundle().apply { putString("title", "Bundle alert") })
            // The article alert is still posted, so the count goes from 1 to 2.
            ServicesTestApp.waitUntil { notifications.allNotifications.size == 2 }
            assertEquals("Bundle alert", shadowOf(notifications.allNotifications.last()).contentTitle.toString())
            // Clears both alerts, so the wait and single() below see only the bookmark.
            notificationManager.cancelAll()

            // An edition bookmark: its tap, passed on by the launcher, opens the edition at the page.
            service.onMessageReceived(
                RemoteMessage.Builder("app@fcm")
                    .addData("body", "Today's crossword")
                    .addData("issue-guid", "issue-42")
                    .addData("issue-page", "5")
                    .addData("task_id", "task-1")
                    .build()
            )
            ServicesTestApp.waitUntil { notifications.allNotifications.isNotEmpty() }
            val bookmarkTap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
            val libraryIntent = context.intentWithExtras(bookmarkTap)
            // The string "5" comes out as the page number 5 in the Id variant.
            assertEquals(EditionOpeningInfo.Id("issue-42", 5), EditionOpeningInfo.fromBundle(libraryIntent.extras!!))
        }
    }

    @Test
    fun showsAnEditionBookmarkThatNamesTheEditionByTitle() {
        ServicesTestApp.launchLibrary().use {
            val service = Robolectric.buildService(RichiePushFirebaseMessagingService::class.java).create().get()
            val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // Without issue-guid, the edition is named by issue-title and issue-product-tag.
            service.onMessageReceived(
                RemoteMessage.Builder("app@fcm")
                    .addData("body", "b")
                    .addData("issue-title", "t")
                    .addData("issue-product-tag", "p")
                    .addData("issue-page", "3")
                    .addData("task_id", "1")
                    .build()
            )
            ServicesTestApp.waitUntil { notifications.allNotifications.isNotEmpty() }
            val bookmarkTap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
            val libraryIntent = context.intentWithExtras(bookmarkTap)
            // The title "t", the product tag "p" and the page "3" map to Title("t", "p", 3).
            assertEquals(EditionOpeningInfo.Title("t", "p", 3), EditionOpeningInfo.fromBundle(libraryIntent.extras!!))
        }
    }
}
