/*
 * Writes strings in lower case under Locale.ROOT, so the output does not depend on the device
 * language. Decoding returns the text as read, so upper case is never restored.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap

import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LowercaseStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LowercaseString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String = decoder.decodeString()

    override fun serialize(encoder: Encoder, value: String) {
        // For example "ABC-Def" is written as "abc-def".
        encoder.encodeString(value.lowercase(Locale.ROOT))
    }
}
