/*
 * Describes one HTTP request to send for an analytics event: target URL, method, headers and a
 * body given as raw text, raw JSON or form parameters, plus keys for a required privacy consent
 * and for storing the response. Multi-word fields carry snake_case names for both
 * kotlinx.serialization and Gson, and outputMode picks which body form applies.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.RawJsonStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class HttpAnalyticsEvent {
    open val body: String? = null
    @SerialName("body_parameters") @SerializedName("body_parameters") open val bodyParameters: HashMap<String, String>? = null
    @SerialName("body_json") @SerializedName("body_json") @Serializable(RawJsonStringSerializer::class) open val bodyJson: String? = null
    open val method: String? = null
    open val url: String? = null
    open val headers: HashMap<String, String>? = null
    @SerialName("required_privacy_policy_consent_key") @SerializedName("required_privacy_policy_consent_key") open val requiredPrivacyPolicyConsentKey: String? = null
    @SerialName("response_store_key") @SerializedName("response_store_key") open val responseStoreKey: String? = null

    enum class OutputMode {
        TEXT, JSON, FORM
    }

    /**
     * Precedence is body, then bodyJson, then bodyParameters; for example, with bodyJson and
     * bodyParameters both set the mode is JSON, and with none set it falls back to TEXT.
     */
    open val outputMode: OutputMode
        get() {
            return when {
                body != null -> OutputMode.TEXT
                bodyJson != null -> OutputMode.JSON
                bodyParameters != null -> OutputMode.FORM
                else -> OutputMode.TEXT
            }
        }

    /**
     * Leaves out body, bodyJson, outputMode and both key fields.
     */
    override fun toString(): String {
        return "HttpAnalyticsEvent{" +
            "bodyParameters=" + bodyParameters +
            ", method='" + method + '\'' +
            ", url='" + url + '\'' +
            ", headers=" + headers +
            '}'
    }
}
