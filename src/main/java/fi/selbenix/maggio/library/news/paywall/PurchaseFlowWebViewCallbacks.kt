/*
 * Turns a URL intercepted from the paywall web view into a typed Callback: the first path segment
 * picks the command and the query parameters are carried along. A URL with no path segment, a null
 * parameter map, a scheme other than maggio-callback or an unlisted command yields Unknown.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

/**
 * Paywall callback class
 *
 */
internal object PurchaseFlowWebViewCallbacks {
    sealed class Callback(val params: Map<String, String>) {
        class SignIn(params: Map<String, String>) : Callback(params)
        class Register(params: Map<String, String>) : Callback(params)
        class Subscribe(params: Map<String, String>) : Callback(params)
        class AskPermission(params: Map<String, String>) : Callback(params)
        class CloseView(params: Map<String, String>) : Callback(params)
        class ReturnToFrontPage(params: Map<String, String>) : Callback(params)
        class ResetMeter(params: Map<String, String>) : Callback(params)
        /**
         * Only UniversalLink keeps the full URL, used for the section command.
         */
        class UniversalLink(params: Map<String, String>, val url: String) : Callback(params)
        class Unknown: Callback(emptyMap())
    }

    fun onCallback(url: String): Callback {
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        val command = uri.pathSegments.getOrNull(0) ?: return Callback.Unknown()
        // A null parameter map ends parsing before the scheme is even checked.
        val params = PurchaseFlowWebViewCallbacksKt.getQueryParameters(uri) ?: return Callback.Unknown()
        if (scheme != "maggio-callback") {
            return Callback.Unknown()
        }
        return when (command) {
            "sign-in" -> Callback.SignIn(params)
            "register" -> Callback.Register(params)
            "iap-subscribe" -> Callback.Subscribe(params)
            "skip-screen" -> Callback.CloseView(params)
            "return-to-frontpage" -> Callback.ReturnToFrontPage(params)
            "ask-permission" -> Callback.AskPermission(params)
            "reset-meter" -> Callback.ResetMeter(params)
            "section" -> Callback.UniversalLink(params, url)
            else -> Callback.Unknown()
        }
    }
}
