/*
 * Gson-mapped response body with a required token string and optional, untyped analytics and ad
 * data maps.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.annotations.SerializedName

data class EntitlementsResponse(
        @SerializedName("token")
        val token: String,
        @SerializedName("analytics_data")
        val analyticsData: Map<*, *>?,
        @SerializedName("ad_data")
        val adData: Map<*, *>?
)
