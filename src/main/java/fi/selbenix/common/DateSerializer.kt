/*
 * Converts dates to and from JSON strings, with the format list from DateFormats: decoding passes
 * the text to DateParserKt.parseDate with the whole list, and encoding always writes with the
 * first format in it.
 */
package fi.selbenix.common

import fi.selbenix.common.appconfig.DateFormats
import fi.selbenix.common.appconfig.DateParserKt
import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)
    /**
     * The format list is fetched once for each serializer instance and then reused for every call.
     */
    private val formats: List<DateFormat> = DateFormats.formats()

    override fun deserialize(decoder: Decoder): Date {
        val decodeString = decoder.decodeString()
        // Text that parseDate cannot read fails decoding with a plain Exception that names the
        // rejected string.
        return DateParserKt.parseDate(formats, decodeString)
            ?: throw Exception("Could not parse date string: $decodeString")
    }

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(formats.first().format(value))
    }
}
