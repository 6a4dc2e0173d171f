/*
 * Checks the push settings screen against a RecordingServer that answers /push/register with a
 * push user token. The companion embeds the server's URL in the app config, so registrations reach
 * it. The first test registers a token and opens the screen through the navigation coordinator. It
 * then checks the description, the master switch and the Sports topic, turns Sports on, and waits
 * for a registration naming both topics. The second test rewrites the served app config without
 * the push section and restores the file in finally, so later tests see it again.
 */
package fi.selbenix.maggio.library.notifications

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.RecordingServer
import fi.selbenix.maggio.library.ServicesTestApp
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The push settings screen, as the settings page opens it, lists the topics that the user may
 * choose; turning one on registers the token again with the topic added.
 */
@RunWith(RobolectricTestRunner::class)
class PushNotificationSettingsTest {
    companion object {
        private lateinit var registrationServer: RecordingServer

        @BeforeClass
        @JvmStatic
        fun startServers() {
            registrationServer = RecordingServer(mapOf("/push/register" to """{"token":"push-user-1"}"""))
            // The raw string starts with a quote, so the argument is a JSON key and value. Only
            // sports has a name and a description, and only breaking has auto_enable.
            ServicesTestApp.start(
                """"push_notifications_configuration": {"push_app_id": "app-1",
                   "registration_url": "${registrationServer.baseUrl}/push/register",
                   "topics_description": "Choose your topics",
                   "topics": [{"id": "breaking", "auto_enable": true},
                              {"id": "sports", "name": "Sports", "description": "Match results"}]}""",
            )
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            // The app is stopped before the server it registers with.
            ServicesTestApp.stop()
            registrationServer.stop()
        }
    }

    @Test
    fun turningATopicOnRegistersIt() {
        ServicesTestApp.launchLibrary().use { library ->
            Robolectric.buildService(RichiePushFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
            // A first registration must have happened before the screen opens; the two-topic one
            // is looked for later.
            ServicesTestApp.waitUntil { registrationServer.requests.isNotEmpty() }

            // What the settings page's "Manage notifications" button does.
            library.onActivity { Provider.navigationCoordinator.value!!.showPushNotificationSettingsUI() }
            // Runs the posted UI work so the settings views exist before they are read.
            ServicesTestApp.idle()

            library.onActivity { activity ->
                assertEquals("Choose your topics", activity.findViewById<TextView>(R.id.push_notifications_ui_topics_description)!!.text.toString())
                // The master switch is expected on once a token has been registered.
                assertTrue(activity.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)!!.isChecked)
                // findText returns the shown TextView whose text is exactly "Sports"; here that
                // view is the switch itself.
                val sports = findText(activity.window.decorView, "Sports") as SwitchCompat
                // Sports has no auto_enable, so it starts off.
                assertFalse(sports.isChecked)
                assertTrue(findText(activity.window.decorView, "Match results")!!.isShown)
                // Turning the topic on must register the token again with the new topic list.
                sports.performClick()
            }
            ServicesTestApp.waitUntil {
                // A request may fail to parse or lack topics; any request with exactly 2 topics
                // ends the wait.
                registrationServer.requests.any { JSONObject(it.body).getJSONArray("topics").length() == 2 }
            }
            val topics = JSONObject(registrationServer.requests.last().body).getJSONArray("topics")
            // Order as in the config: breaking, then sports.
            assertEquals("[\"breaking\",\"sports\"]", topics.toString())
            library.onActivity { activity -> assertTrue((findText(activity.window.decorView, "Sports") as SwitchCompat).isChecked) }
        }
    }

    @Test
    fun withoutAPushConfigurationTheScreenOpensAndItsSwitchTaps() {
        // The served app config for this case has no push configuration.
        val config = File(ServicesTestApp.dataDir, "appconfig/default.json")
        // Kept so finally can write the file back unchanged.
        val original = config.readText()
        // Removes only the push key; the rest of the config stays as served.
        config.writeText(JSONObject(original).apply { remove("push_notifications_configuration") }.toString())
        try {
            ServicesTestApp.launchLibrary().use { library ->
                assertNull(Provider.static.pushNotificationConfigProvider.pushNotificationConfig)
                library.onActivity { Provider.navigationCoordinator.value!!.showPushNotificationSettingsUI() }
                ServicesTestApp.idle()
                // Tapping the master switch with no configuration must leave the screen in place.
                library.onActivity { activity -> activity.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)!!.performClick() }
                ServicesTestApp.idle()
                // The switch is still shown after the tap.
                library.onActivity { activity -> assertTrue(activity.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)!!.isShown) }
            }
        } finally {
            // Restored so later tests in the class get the push configuration again.
            config.writeText(original)
        }
    }

    /**
     * Depth-first in child order; returns the first shown TextView with exactly that text, or
     * null.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
