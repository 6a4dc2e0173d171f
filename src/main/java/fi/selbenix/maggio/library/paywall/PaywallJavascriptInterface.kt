/*
 * Turns messages posted by the web page's JavaScript into typed events for a Kotlin listener.
 * postMessage parses the JSON text and selects an Event by the "name" field, reading "payload"
 * only for the names that need it. Each event is posted to the main looper, so the listener always
 * runs on the UI thread. Malformed JSON is logged and dropped, and an unknown name only logs a
 * warning.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fi.selbenix.common.Log

import org.json.JSONException
import org.json.JSONObject

/**
 * @Warning: changing method names will
 * break the web Javascript
 */
internal class PaywallJavascriptInterface(private val listener: Listener) {

    /**
     * Bound to the main looper because methods annotated with JavascriptInterface are called on a
     * WebView background thread, not the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(content: String) {
        try {
            val json = JSONObject(content)
            // A missing "name" makes get throw JSONException, which is caught below; a name that
            // is not a String never equals a literal, so it falls to the else branch.
            val name = json["name"]
            when {
                name == "did_sign_in" -> {
                    // For did_sign_in the payload is a nested object, for example
                    // {"name":"did_sign_in","payload":{"email":"a@b","userToken":"t"}}; a missing
                    // field throws before anything is posted.
                    val payload = json.getJSONObject("payload")
                    val email = payload.getString("email")
                    val userToken = payload.getString("userToken")
                    handler.post {
                        listener.onEvent(Event.SignIn(email, userToken))
                    }
                }

                name == "purchase_iap" -> {
                    // Here the payload is a plain string, which is passed on as the product
                    // identifier.
                    val payload = json.getString("payload")
                    handler.post {
                        listener.onEvent(Event.StartPurchase(payload))
                    }
                }

                name == "restore_purchases" -> {
                    handler.post {
                        listener.onEvent(Event.RestorePurchases)
                    }
                }

                name == "request_prominent_push" -> {
                    handler.post {
                        listener.onEvent(Event.RequestPushNotificationPermission)
                    }
                }

                name == "open_system_settings" -> {
                    handler.post {
                        listener.onEvent(Event.OpenSystemAppSettings)
                    }
                }

                name == "open_push_settings" -> {
                    handler.post {
                        listener.onEvent(Event.OpenSystemPushSettings)
                    }
                }

                else ->
                    Log.warn("Cannot handle JSON: $content")
            }
        } catch (e: JSONException) {
            // On a parse error no event is posted and the page gets no reply.
            Log.error(e)
        }
    }

    interface Listener {
        fun onEvent(event: Event)
    }

    /**
     * Only SignIn and StartPurchase carry data; the other events are stateless objects.
     */
    interface Event {
        data class SignIn(val email: String, val userToken: String) : Event
        data class StartPurchase(val productIdentifier: String) : Event
        data object RestorePurchases : Event
        data object OpenSystemAppSettings : Event
        data object OpenSystemPushSettings : Event
        data object RequestPushNotificationPermission : Event
    }
}
