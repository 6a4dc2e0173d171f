package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/** The app config's in-app purchase products under "paywall". */
data class IapProducts(
    @SerializedName("subscription_products")
    val subscriptionProducts: List<Product>?,
    @SerializedName("subscription_groups")
    val subscriptionGroups: List<SubscriptionGroup>?,
) {
    /** Subscriptions of which a user holds at most one: buying another replaces the held one. */
    data class SubscriptionGroup(
        @SerializedName("product_ids")
        val productIds: List<String>,
    )


    /** A product by its identifier in the app store. */
    data class Product(
        @SerializedName("identifier")
        val identifier: String,
    )
}
