/*
 * Keeps a JSON value as text: a JSON string gives its content without quotes, and any other
 * element gives its JSON text.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

object RawJsonStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("RawJsonStringSerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // Only the Json format's decoder can hand over a whole element; any other decoder fails
        // this check with an IllegalArgumentException.
        require(decoder is JsonDecoder)
        val element = decoder.decodeJsonElement()
        // For example, "abc" decodes to abc, 5 to "5", and {"a":1} to the text {"a":1}.
        return if (element is JsonPrimitive && element.isString) element.content else element.toString()
    }

    override fun serialize(encoder: Encoder, value: String) {
        // The value is always written as a JSON string, so an object that was read in comes back
        // out as quoted text.
        encoder.encodeString(value)
    }
}
