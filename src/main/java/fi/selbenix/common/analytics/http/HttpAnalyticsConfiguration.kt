/*
 * Holds analytics settings that kotlinx.serialization and Gson can both read, leaving each
 * property null when the input omits it. The consent accessors read only
 * attributesRequiringPrivacyPolicyConsentKeys and give empty results when it is null.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class HttpAnalyticsConfiguration {
    public var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null

    @SerialName("attributes_requiring_privacy_policy_consent_keys")
    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    public var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null

    @SerialName("bound_parameters")
    @SerializedName("bound_parameters")
    public var boundParameters: Array<BoundParameter?>? = null

    @SerializedName("external")
    public var external: Map<String, Map<String, @Contextual Any>>? = null

    /**
     * Recomputed on every read, keeping array order and any repeated keys.
     */
    public val consentKeys: List<String>
        get() = attributesRequiringPrivacyPolicyConsentKeys?.map { it.key }
            ?: emptyList()

    public fun attributesForConsentKey(key: String): List<String> = getConsentKeysMap()[key] ?: emptyList()

    /**
     * Rebuilt on each call; when two entries share a key, toMap keeps the later entry's
     * attributes.
     */
    private fun getConsentKeysMap(): Map<String, List<String>> = attributesRequiringPrivacyPolicyConsentKeys
        ?.map { it.key to it.attributes }
        ?.toMap() ?: emptyMap()
}
