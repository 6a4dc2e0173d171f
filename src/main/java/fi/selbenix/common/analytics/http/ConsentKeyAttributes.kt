/*
 * Pairs a privacy-policy consent key with attribute names, using the same JSON field names under
 * both Gson and kotlinx.serialization.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConsentKeyAttributes constructor(

    @SerializedName("required_privacy_policy_consent_key") @SerialName("required_privacy_policy_consent_key") val key: String,
    @SerializedName("attributes") val attributes: List<String>,

)
