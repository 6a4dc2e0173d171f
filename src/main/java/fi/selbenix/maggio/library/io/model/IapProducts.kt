package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/** The app config's in-app purchase products under "paywall". */
data class IapProducts(
    @SerializedName("subscription_products")
    val subscriptionProducts: List<Product>?,
) {
    /** A product by its identifier in the app store. */
    data class Product(
        @SerializedName("identifier")
        val identifier: String,
    )
}
