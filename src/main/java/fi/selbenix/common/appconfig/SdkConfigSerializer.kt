/*
 * Decodes a JSON object into a config type by handing it to a wrapped serializer, optionally first
 * stepping into a nested object under a given key; encoding is refused.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

class SdkConfigSerializer<T : SdkConfig>(
    private val configSerializer: KSerializer<T>,
    private val nestedConfigKey: String? = null,
) : KSerializer<T> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("SdkConfig", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) {
        throw NotImplementedError("Serialization is not supported")
    }

    override fun deserialize(decoder: Decoder): T {
        // Only JSON input is accepted; any other decoder fails this require with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        val rootJson = decoder.decodeJsonElement().jsonObject

        // A missing key falls back to the whole root object, while a key present with a non-object
        // value makes jsonObject throw.
        val configJson = when (nestedConfigKey) {
            null -> rootJson
            else -> rootJson[nestedConfigKey]?.jsonObject ?: rootJson
        }

        return decoder.json.decodeFromJsonElement(configSerializer, configJson)
    }
}
