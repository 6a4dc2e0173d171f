/*
 * Decodes a RemoteReporting.Matcher from a JSON object by checking keys in a fixed priority: a
 * true "all" flag, then "context_key" (with or without "context_value"), then
 * "message_has_prefix", and otherwise None. Only decoding through a Json decoder is supported, and
 * encoding throws NotImplementedError.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.has

import java.util.Objects

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.boolean

object MatcherSerializer : KSerializer<RemoteReporting.Matcher> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Matcher")

    override fun serialize(encoder: Encoder, value: RemoteReporting.Matcher) {
        throw NotImplementedError()
    }

    override fun deserialize(decoder: Decoder): RemoteReporting.Matcher {
        // Inspecting keys needs the raw JSON tree, which only JsonDecoder exposes, so any other
        // decoder fails this require with IllegalArgumentException.
        require(decoder is JsonDecoder) // this class can be decoded only by Json decoder

        val jsonObject = decoder.decodeJsonElement().jsonObject

        // Example: {"all": false, "context_key": "k"} skips this branch and yields
        // ContextKey("k").
        if (jsonObject.has("all") && jsonObject["all"]?.jsonPrimitive?.boolean == true) {
            return RemoteReporting.Matcher.All
        }

        if (jsonObject.has("context_key")) {
            val key = jsonObject["context_key"]?.jsonPrimitive?.content
                ?: throw SerializationException("context_key is not string")

            // Having both keys gives ContextKeyValue, e.g. {"context_key": "a", "context_value":
            // "b"} yields ContextKeyValue("a", "b"); a non-primitive context_value throws from
            // jsonPrimitive.
            return if (jsonObject.has("context_value")) {
                RemoteReporting.Matcher.ContextKeyValue(
                    key,
                    Objects.requireNonNull<String>(jsonObject["context_value"]?.jsonPrimitive?.content),
                )
            } else {
                RemoteReporting.Matcher.ContextKey(key)
            }
        }

        if (jsonObject.has("message_has_prefix")) {
            return RemoteReporting.Matcher.MessagePrefix(
                Objects.requireNonNull<String>(jsonObject["message_has_prefix"]?.jsonPrimitive?.content),
            )
        }

        // Objects with none of the recognised keys, including an empty object, decode to None
        // instead of failing.
        return RemoteReporting.Matcher.None
    }
}
