package fi.selbenix.common.analytics.http

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.DummyPrivacyPolicyConsentProvider
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.ExternalValueProvider
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.sharedstate.SharedStateStorage
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An analytics event configured for HTTP is rendered from its template and POSTed to a collector on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class HttpEventLoggerTest {
    private class Received(val query: String?, val contentType: String?, val body: String)

    @Test
    fun postsTheConfiguredEventToTheCollector() {
        val received = mutableListOf<Received>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/collect") { exchange ->
            synchronized(received) {
                received += Received(exchange.requestURI.query, exchange.requestHeaders.getFirst("Content-Type"), exchange.requestBody.readBytes().decodeToString())
            }
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            val config = JsonSerialization.default.decodeFromString(
                HttpAnalyticsConfiguration.serializer(),
                """{"events": {"Article: open": [{
                    "url": "http://127.0.0.1:${server.address.port}/collect?event={{EventName}}",
                    "method": "POST",
                    "body_json": "{\"title\": \"{{Title}}\", \"platform\": \"{{Platform}}\", \"signed_in\": {{UserIsSignedIn}}}"
                }]}}""",
            )
            val context = ApplicationProvider.getApplicationContext<Context>()
            val logger = HttpEventLogger(
                config,
                AppdataNetworkingImpl(context),
                "test-agent",
                SharedStateStorage(),
                ExternalValueProviderImpl.INSTANCE.with(ExternalValueProvider.Values(null, DummyPrivacyPolicyConsentProvider(), null, null)),
            )
            logger.onCreate(context)

            logger.onEvent(Event.create("Not configured"))
            logger.onEvent(Event.create("Article: open").withAttribute("EventName", "open").withAttribute("Title", "Say \"hi\""))

            val deadline = System.currentTimeMillis() + 20_000
            while (received.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            Thread.sleep(200)
            assertEquals(1, received.size)
            assertEquals("event=open", received[0].query)
            assertTrue(received[0].contentType.orEmpty().startsWith("application/json"))
            val body = JSONObject(received[0].body)
            assertEquals("Say \"hi\"", body.getString("title"))
            assertEquals("Android", body.getString("platform"))
            assertEquals(false, body.getBoolean("signed_in"))
        } finally {
            server.stop(0)
        }
    }
}
