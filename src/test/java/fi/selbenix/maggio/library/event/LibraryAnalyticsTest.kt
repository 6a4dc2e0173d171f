package fi.selbenix.maggio.library.event

import fi.selbenix.maggio.library.ServicesTestApp
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Analytics in the started app: the launch event that the app writes to its analytics goes, as the
 * app config's HTTP analytics configure it, to the stand-in server's event collector.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryAnalyticsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = ServicesTestApp.start(
            """"analytics_configuration": {"events": {"Did Launch To Foreground": [{
                "url": "${'$'}{BASE_URL}/analytics-upload/v2/events",
                "method": "POST",
                "body_json": "{\"event\": \"launch\", \"platform\": \"{{Platform}}\", \"session\": \"{{SessionId}}\"}"
            }]}}""",
        )

        @AfterClass
        @JvmStatic
        fun stopServer() = ServicesTestApp.stop()
    }

    @Test
    fun theLaunchEventReachesTheCollector() {
        ServicesTestApp.launchLibrary().use {
            val collected = ServicesTestApp.stub.analyticsEvents
            val launch = ServicesTestApp.waitFor {
                synchronized(collected) { collected.firstOrNull { it.contains("\"launch\"") } }
            }
            val event = JSONObject(launch)
            assertEquals("Android", event.getString("platform"))
            assertEquals(36, event.getString("session").length)
        }
    }
}
