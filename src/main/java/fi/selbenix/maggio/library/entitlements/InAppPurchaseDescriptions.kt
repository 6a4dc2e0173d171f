/*
 * Holds purchased singles and subscriptions and converts them to and from JSON with Gson; isEmpty
 * is true only when both lists are empty.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

data class InAppPurchaseDescriptions(
        val singles: List<InAppBillingPurchase>,
        val subscriptions: List<InAppBillingPurchase>) {

    fun isEmpty(): Boolean {
        return singles.isEmpty() && subscriptions.isEmpty()
    }

    /**
     * Creates a new Gson instance on each call; fromJson reads the same shape back.
     */
    fun jsonRepresentation(): String = Gson().toJson(this)

    companion object {

        fun fromJson(jsonString: String): InAppPurchaseDescriptions {
            return Gson().fromJson(jsonString, InAppPurchaseDescriptions::class.java)
        }
    }
}
