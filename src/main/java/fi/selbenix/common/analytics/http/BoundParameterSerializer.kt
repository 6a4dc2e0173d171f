/*
 * Declares parameters that inject themselves into an analytics context, and a
 * kotlinx.serialization serializer that reads them from JSON. Only objects whose type is consent
 * become a BoundParameterConsent; other types and incomplete objects decode to null.
 */
package fi.selbenix.common.analytics.http

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A parameter added to every analytics context, its value chosen by the user's consent. */
@Serializable(with = BoundParameterSerializer::class)
interface BoundParameter {
    fun injectIntoContext(map: MutableMap<String, Any>, ppci: PrivacyPolicyConsentInterface)
}


@Suppress("OPT_IN_USAGE")
private object BoundParameterSerializer: KSerializer<BoundParameter?> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BoundParameter")

    override fun serialize(encoder: Encoder, parameter: BoundParameter?) {
        throw NotImplementedError()
    }

    override fun deserialize(decoder: Decoder): BoundParameter? {
        // The whole element is read as a JSON tree, so any decoder other than the Json format
        // fails here with IllegalArgumentException.
        require(decoder is JsonDecoder)

        val jsonObject = decoder.decodeJsonElement().jsonObject

        // A missing type field gives null, which reaches the else branch like any unknown type.
        val type = jsonObject["type"]?.jsonPrimitive?.content
        if (type == "consent") {
            val name = jsonObject["parameter"]?.jsonPrimitive?.content ?: return null
            val value = jsonObject["value"]?.jsonObject ?: return null

            val consentKey = value["consent_key"]?.jsonPrimitive?.content ?: return null
            // Unlike the Gson path in BoundParameterConsent.fromConfig, these values are kotlinx
            // JsonElement objects, stored as Any.
            val valueIfConsent = value["if_consent_given"] ?: return null
            val valueIfNoConsent = value["if_consent_not_given"] ?: return null

            return BoundParameterConsent(
                name = name,
                consentKey = consentKey,
                valueIfConsent = valueIfConsent,
                valueIfNoConsent = valueIfNoConsent,
            )
        } else {
            return null
        }
    }
}
