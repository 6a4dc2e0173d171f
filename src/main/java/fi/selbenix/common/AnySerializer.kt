/*
 * Turns arbitrary JSON into plain Kotlin values: objects become `Map<String, Any>`, arrays become
 * `List<Any>`, and primitives become String, Boolean, Int, Long, Float or Double. `deserialize`
 * reads the whole element from a JSON decoder, and `decodeJsonElement` then recurses through it,
 * handing each leaf to `decodePrimitive`.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object AnySerializer : KSerializer<Any> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    override fun deserialize(decoder: Decoder): Any {
        // Works only with kotlinx JSON; any other decoder throws `IllegalArgumentException`.
        require(decoder is JsonDecoder)

        val jsonElement = decoder.decodeJsonElement()

        return decodeJsonElement(jsonElement)
    }

    override fun serialize(
        encoder: Encoder,
        value: Any,
    ) {
        TODO()
    }

    /**
     * Nested objects and arrays are decoded depth-first, keeping map keys and list order.
     */
    private fun decodeJsonElement(element: JsonElement): Any {
        return when (element) {
            is JsonPrimitive -> decodePrimitive(element)
            is JsonObject -> element.mapValues { decodeJsonElement(it.value) }
            is JsonArray -> element.map { decodeJsonElement(it) }
        }
    }

    /**
     * The checks run in order, so the first match decides the type: a quoted "true" stays a
     * String, 5 becomes Int, 3000000000 becomes Long, and 1.5 becomes Float rather than Double.
     * JSON null matches no branch and throws `SerializationException`.
     */
    private fun decodePrimitive(primitive: JsonPrimitive): Any {
        return when {
            primitive.isString -> primitive.content
            primitive.content.toBooleanStrictOrNull() != null -> primitive.boolean
            primitive.intOrNull != null -> primitive.int
            primitive.longOrNull != null -> primitive.long
            primitive.floatOrNull != null -> primitive.content.toFloat()
            primitive.content.toDoubleOrNull() != null -> primitive.content.toDouble()
            else -> throw SerializationException("Unknown primitive type: $primitive")
        }
    }
}
