/*
 * Reads and writes a nullable URL as a JSON string, where bad text decodes to null instead of
 * failing.
 */
package fi.selbenix.common

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object OptionalUrlSerializer : KSerializer<URL?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    /**
     * Any text the URL constructor rejects, such as one with no known protocol, gives null, so one
     * bad link does not fail the whole object.
     */
    override fun deserialize(decoder: Decoder): URL? =
        try {
            URL(decoder.decodeString())
        } catch (throwable: Throwable) {
            null
        }

    override fun serialize(encoder: Encoder, value: URL?) {
        encoder.encodeString(value.toString())
    }
}
