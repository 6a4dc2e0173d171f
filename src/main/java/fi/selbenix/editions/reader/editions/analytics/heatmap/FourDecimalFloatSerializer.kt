/*
 * Writes floats rounded to four decimals, as NormalizedRect's fields use, and reads them back
 * unchanged.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap

import kotlin.math.roundToInt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FourDecimalFloatSerializer : KSerializer<Float> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FourDecimalFloat", PrimitiveKind.FLOAT)

    override fun deserialize(decoder: Decoder): Float = decoder.decodeFloat()

    override fun serialize(encoder: Encoder, value: Float) {
        // Example: 0.123456 times 10000 is 1234.56, rounded to 1235, divided back to about 0.1235.
        // roundToInt throws IllegalArgumentException on NaN.
        encoder.encodeFloat((value * 10000f).roundToInt().toFloat() / 10000f)
    }
}
