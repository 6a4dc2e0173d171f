/*
 * Gson-mapped paywall settings: display options from "display_config", meter settings from
 * "meter", and in-app products from "iap_products", declared nullable.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.io.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

data class PaywallConfiguration(
	@SerializedName("display_config") val paywallDisplayConfiguration: PaywallDisplayConfiguration,
	@SerializedName("meter") val newsPaywallMeterConfig: NewsPaywallMeterConfig,
	@SerializedName("iap_products") val iapProducts: IapProducts?
)
