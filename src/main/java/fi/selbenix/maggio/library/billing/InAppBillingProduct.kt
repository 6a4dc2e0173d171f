package fi.selbenix.maggio.library.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

/**
 * A store product as the paywall shows and buys it. A subscription is offered through its first
 * offer (base plan or offer) and priced by that offer's first pricing phase.
 */
class InAppBillingProduct(@JvmField val productDetails: ProductDetails) {
    /** The offer that a purchase of this subscription picks; null for a one-time product. */
    @JvmField
    val subscriptionOfferToken: String? = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken

    private val subscriptionPrice = productDetails.subscriptionOfferDetails?.firstOrNull()
        ?.pricingPhases?.pricingPhaseList?.firstOrNull()
    private val oneTimePrice = productDetails.oneTimePurchaseOfferDetails

    val identifier: String
        get() = productDetails.productId

    /** The price formatted for display, e.g. "4,99 €". */
    val price: String?
        get() = subscriptionPrice?.formattedPrice ?: oneTimePrice?.formattedPrice

    /** The price as a number in its currency, for analytics. */
    val priceForAnalytics: Double?
        get() = (subscriptionPrice?.priceAmountMicros ?: oneTimePrice?.priceAmountMicros)?.let { it / 1_000_000.0 }

    val priceCurrencyCode: String?
        get() = subscriptionPrice?.priceCurrencyCode ?: oneTimePrice?.priceCurrencyCode

    /** "subscription" or "single", for analytics. */
    val typeForAnalytics: String
        get() = if (isSubscription()) "subscription" else "single"

    fun isSubscription(): Boolean = productDetails.productType == BillingClient.ProductType.SUBS
}
