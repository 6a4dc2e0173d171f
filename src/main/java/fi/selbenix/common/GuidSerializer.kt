/*
 * Gives a Guid a serial form of one string: encoding writes its toString text, and decoding builds
 * a Guid again from that text with Guid.newGuid.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object GuidSerializer : KSerializer<Guid> {
    /**
     * The serial name is the Guid class's full name, so this primitive descriptor is not confused
     * with other string serializers.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fi.selbenix.common.Guid", PrimitiveKind.STRING)

    // newGuid returns null for an unparseable string, which is reported as a plain Exception.
    override fun deserialize(decoder: Decoder): Guid =
        Guid.newGuid(decoder.decodeString()) ?: throw Exception("Invalid guid")

    override fun serialize(encoder: Encoder, value: Guid) {
        encoder.encodeString(value.toString())
    }
}
