/*
 * Drives EntitlementsProvider through two refreshes against an HttpServer on 127.0.0.1. The first
 * request is answered 200 with a token and analytics data, and every later one gets 401 with a
 * richie-logout header. The handler records each request's Authorization header and body under a
 * lock. The test waits for each update by idling the Robolectric main looper, which runs the
 * MainScope handed to the provider. Order matters: the second request's bearer header is the token
 * the first one stored. The scope is cancelled and the server stopped in finally, even when an
 * assertion fails.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import java.net.InetSocketAddress
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Refreshes entitlements against an endpoint on 127.0.0.1: the stored purchases are POSTed, the
 * JWT answered is stored, and a 401 carrying richie-logout is passed on as a forced logout.
 */
@RunWith(RobolectricTestRunner::class)
class EntitlementsProviderTest {
    private val payload = """{"sub":"user-1","ent":["premium"]}"""
    /**
     * Header and signature are dummy segments; only the middle one is real unpadded base64url
     * JSON. Its ent claim ["premium"] is what currentEntitlements is later expected to hold.
     */
    private val jwt = "h." + Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"

    private class Request(val authorization: String?, val body: String)

    @Test
    fun storesTheJwtAndSignalsLogoutOnUnauthorized() {
        val requests = mutableListOf<Request>()
        /**
         * Port 0 lets the OS choose a free port, read back through server.address.port when the
         * endpoint URL is built.
         */
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/entitlements") { exchange ->
            synchronized(requests) {
                requests += Request(exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString())
            }
            // The answer depends only on how many requests have arrived: the first gets 200 with
            // the token, and any later one gets the 401 logout answer.
            if (requests.size == 1) {
                val body = """{"token":"$jwt","analytics_data":{"Tier":"gold"}}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            } else {
                exchange.responseHeaders.set("richie-logout", "1")
                // A length of -1 sends no body, so the exchange is closed directly instead of
                // through the response stream.
                exchange.sendResponseHeaders(401, -1)
                exchange.close()
            }
        }
        server.start()
        val scope = MainScope()
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // The token starts null, which is why the first request is expected to carry no
            // Authorization header.
            val tokenGateway = object : TokenGateway { override var token: String? = null }
            val purchase = InAppBillingPurchase(packageName = "app", productId = "monthly", purchaseToken = "ptoken")
            val productsGateway = object : PurchasedProductsGateway {
                override var purchasedProducts: InAppPurchaseDescriptions? = InAppPurchaseDescriptions(emptyList(), listOf(purchase))
            }
            val provider = EntitlementsProvider(
                EntitlementsEndpoint.create("http://127.0.0.1:${server.address.port}/entitlements", "POST"),
                UrlAsyncFactory(AppdataNetworkingImpl(context)),
                tokenGateway,
                productsGateway,
                Gson(),
                EntitlementsAnalyticsDataStore(context, Gson()),
                { true },
                scope,
            )
            val updates = mutableListOf<EntitlementsUpdate>()
            var logouts = 0
            provider.entitlementsUpdate.subscribe { updates += it }
            provider.unauthorizedResponseObservable.subscribe { logouts++ }

            // Only the start of the refresh is checked here; its outcome arrives later through
            // entitlementsUpdate.
            assertTrue(provider.refreshEntitlementsIgnoringExpiry())
            await { updates.size == 1 }
            assertEquals(EntitlementsUpdate.Success(jwt), updates[0])
            assertEquals(jwt, tokenGateway.token)
            assertEquals(listOf("premium"), provider.currentEntitlements)
            assertEquals("gold", provider.analyticsData?.get("Tier"))
            assertNull(requests[0].authorization)
            assertTrue(requests[0].body, requests[0].body.contains("\"purchaseToken\":\"ptoken\""))

            assertTrue(provider.refreshEntitlementsIgnoringExpiry())
            await { updates.size == 2 }
            // The second request carries the JWT that the first response stored in the gateway,
            // prefixed with Bearer.
            assertEquals("Bearer $jwt", requests[1].authorization)
            assertTrue(updates[1] is EntitlementsUpdate.Failure)
            // Only the 401 answer raises the unauthorized signal, so exactly one logout is counted
            // across both refreshes.
            assertEquals(1, logouts)
        } finally {
            scope.cancel()
            server.stop(0)
        }
    }

    /**
     * Polls for up to 20 s. Each pass idles the main looper so posted work runs, then sleeps 10 ms
     * so the server thread can answer. If the condition is still false at the deadline, the final
     * assert fails with a message.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("entitlements request ended", done())
    }
}
