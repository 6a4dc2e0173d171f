/*
 * Lets kotlinx.serialization store a java.net.URL as its plain text and read it back by parsing
 * that text.
 */
package fi.selbenix.common

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UrlSerializer : KSerializer<URL> {
    /**
     * A primitive string kind, so a format such as JSON writes the URL as a bare string, not an
     * object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL) {
        encoder.encodeString(value.toString())
    }

    // A malformed URL is rethrown as is, so callers see MalformedURLException itself.
    override fun deserialize(decoder: Decoder): URL = URL(decoder.decodeString())
}
