/*
 * Puts one named parameter into a context map, choosing between two fixed values by whether the
 * consent interface reports consent for a key; fromConfig builds one from a Gson object.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonObject
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class BoundParameterConsent(
    private val name: String,
    private val consentKey: String,
    private val valueIfConsent: Any,
    private val valueIfNoConsent: Any,
): BoundParameter {

    override fun injectIntoContext(
        map: MutableMap<String, Any>,
        ppci: PrivacyPolicyConsentInterface,
    ) {
        // The chosen value replaces any entry already stored under the same name.
        val injection = when {
            ppci.hasPrivacyConsentForKey(consentKey) -> valueIfConsent
            else -> valueIfNoConsent
        }

        map[name] = injection
    }

    companion object {

        fun fromConfig(config: JsonObject): BoundParameterConsent? {
            // Returns null if the parameter name, the value object or any of its three fields is
            // missing; both choice values stay as Gson JSON elements.
            val name = config["parameter"]?.asString ?: return null
            val value = config["value"]?.asJsonObject ?: return null

            val consentKey = value["consent_key"]?.asString ?: return null
            val valueIfConsent = value["if_consent_given"] ?: return null
            val valueIfNoConsent = value["if_consent_not_given"] ?: return null

            return BoundParameterConsent(
                name = name,
                consentKey = consentKey,
                valueIfConsent = valueIfConsent,
                valueIfNoConsent = valueIfNoConsent,
            )
        }

    }

}
