package fi.selbenix.editions.reader.editions.analytics.heatmap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Writes floats rounded to four decimal places, while decoding returns the float exactly as read,
 * with no rounding.
 */
public final class FourDecimalFloatSerializer implements KSerializer {
    public static final FourDecimalFloatSerializer INSTANCE = new FourDecimalFloatSerializer();
    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor(
            "FourDecimalFloat",
            PrimitiveKind.FLOAT.INSTANCE
    );
    public static final int $stable = 8;

    private FourDecimalFloatSerializer() {}

    @Override
    public Float deserialize(Decoder decoder) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        return decoder.decodeFloat();
    }

    @Override
    public SerialDescriptor getDescriptor() { return descriptor; }

    @Override
    public void serialize(Encoder encoder, Object value) {
        serialize(encoder, ((Number) value).floatValue());
    }

    public void serialize(Encoder encoder, float value) {
        Intrinsics.checkNotNullParameter(encoder, "encoder");
        // Scale, round, unscale: 0.123456 becomes 1234.56, rounds to 1235 and is written as
        // 0.1235. NaN makes roundToInt throw, and values beyond the Int range saturate.
        encoder.encodeFloat(((float)MathKt.roundToInt(value * 10000f)) / 10000f);
    }
}
