/*
 * Builds one JSON context object from paywall inputs, in-app product states, login state and
 * push-notification status, and hands it to the paywall page in a web view as a JavaScript call.
 * updateContext is the only public entry point: it assembles the root object from the private
 * helpers, the shared preferences and the app-wide providers, then evaluates the script. Nothing
 * is cached between calls, so each call sends a full snapshot built from the current state.
 */
package fi.selbenix.maggio.library.paywall

import android.content.SharedPreferences
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.extensions.StringKt
import fi.selbenix.common.utils.areNotificationsEnabled
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.login.LoginStateProvider
import org.json.JSONArray
import org.json.JSONObject

class PaywallHtmlContext {
    companion object {
        /**
         * Read once when the companion object is first initialized, whereas the two getters below
         * fetch their value anew on every access.
         */
        private val prefs: SharedPreferences = Provider.static.globalPreferences
        private val pushNotificationConfiguration: JSONObject?
            get() = Provider.static.userProfile.appConfig?.pushNotificationsConfigurationOriginal

        private val pushUserToken: String?
            get() = Provider.static.notificationsManager.pushUserToken.value

        /**
         * Returns an object with a single subscription_products array, one entry per product in
         * iteration order, so an empty collection yields an empty array. Price is added only when
         * the IAP context is present and knows a product with that identifier.
         */
        private fun iapProductsJson(
            products: Collection<SimpleIapProduct>,
            iapContext: PaywallIapContext?,
        ): JSONObject {
            val result = JSONObject()
            val array = JSONArray()
            for (product in products) {
                val productJson = JSONObject()
                productJson.put("identifier", product.id)
                val price = iapContext?.productForIdentifier(product.id)?.price
                if (price != null) {
                    productJson.put("price", price)
                }
                val state =
                    when (product.state) {
                        // An unknown state is passed to the web view as an empty string
                        SimpleIapProduct.State.UNKNOWN -> ""
                        SimpleIapProduct.State.PURCHASED -> "purchased"
                        SimpleIapProduct.State.PURCHASING -> "purchasing"
                        SimpleIapProduct.State.PURCHASE_ERROR -> "purchaseError"
                    }
                productJson.put("state", state)
                array.put(productJson)
            }
            result.put("subscription_products", array)

            return result
        }

        private fun passContextToWebView(
            mraidWebViewWrapper: MraidWebViewWrapper,
            json: JSONObject,
        ) {
            // JSONObject's string form is a JSON literal, which the script receives as an object
            // argument.
            mraidWebViewWrapper.evaluateJavascript("richie.paywall.setContext($json);")
        }

        /**
         * Yields null when the provider is missing, reports no logged-in user, or has no user
         * name; otherwise the same name fills both username and display_name.
         */
        private fun userJson(loginStateProvider: LoginStateProvider?): JSONObject? {
            if (loginStateProvider != null && !loginStateProvider.isUserLoggedIn()) {
                return null
            }
            return loginStateProvider?.userName?.let {
                val result = JSONObject()
                result.put("username", it)
                result.put("display_name", it)
                result
            }
        }

        fun updateContext(
            mraidWebViewWrapper: MraidWebViewWrapper,
            freeArticlesLeft: Int,
            subscriptionProducts: Collection<SimpleIapProduct>,
            newsAccess: String,
            loginStateProvider: LoginStateProvider?,
            restoring: Boolean,
            iapContext: PaywallIapContext?,
        ) {
            val rootJson = JSONObject()

            val paywallJson = JSONObject()
            paywallJson.put("free_articles_left", freeArticlesLeft)
            rootJson.put("paywall", paywallJson)

            rootJson.put("iap_products", iapProductsJson(subscriptionProducts, iapContext))
            // In org.json, putting a null value removes the key, so anonymous users get no user
            // field at all; the same holds for a missing push configuration below.
            rootJson.put("user", userJson(loginStateProvider))
            rootJson.put("news_access", newsAccess)
            rootJson.put("client_updates_iap_price", true)

            if (restoring) {
                rootJson.put("restore_state", "restoring")
            }

            rootJson.put("push_notifications_configuration", pushNotificationConfiguration)
            // Checked in order: enabled notifications give authorized, otherwise a true
            // permission_requested preference gives denied, and without that flag the status is
            // notDetermined.
            val pushAuthorizationStatus =
                if (areNotificationsEnabled(mraidWebViewWrapper.webView.context)) {
                    "authorized"
                } else if (prefs.getBoolean("permission_requested", false)) {
                    "denied"
                } else {
                    "notDetermined"
                }
            rootJson.put("push_authorization_status", pushAuthorizationStatus)
            // The token field is added only when the extension call returns a non-null value.
            StringKt.ifNotNullOrBlank(pushUserToken)?.let {
                rootJson.put("richie_push_user_token", it)
            }

            passContextToWebView(mraidWebViewWrapper, rootJson)
        }
    }
}
