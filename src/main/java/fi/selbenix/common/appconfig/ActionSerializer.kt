/*
 * Maps JSON string values onto RemoteReporting.Action objects for kotlinx.serialization, with the
 * descriptor declaring the value as a single primitive string.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/** Serializer for converting string to Action. */
internal object ActionSerializer : KSerializer<RemoteReporting.Action> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Action", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): RemoteReporting.Action {
        // Only JSON decoding is accepted, so any other format fails here with
        // IllegalArgumentException before the value is read.
        require(decoder is JsonDecoder)

        // Matching is exact and case-sensitive, so "Enable" or an empty string ends in
        // IllegalStateException.
        return when (val rawAction = decoder.decodeString()) {
            "enable" -> RemoteReporting.Action.Enable
            "disable" -> RemoteReporting.Action.Disable
            else -> error("Unknown action: $rawAction")
        }
    }

    override fun serialize(encoder: Encoder, value: RemoteReporting.Action) {
        TODO()
    }
}
