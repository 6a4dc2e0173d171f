package fi.selbenix.editions.reader.editions.analytics.heatmap;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Writes strings in lowercase, while decoding returns the string unchanged, so only written values
 * are normalized.
 */
public final class LowercaseStringSerializer implements KSerializer {
    public static final LowercaseStringSerializer INSTANCE = new LowercaseStringSerializer();
    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("LowercaseString", PrimitiveKind.STRING.INSTANCE);
    public static final int $stable = 8;

    private LowercaseStringSerializer() {}

    @Override
    public String deserialize(Decoder decoder) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        return decoder.decodeString();
    }

    @Override
    public SerialDescriptor getDescriptor() { return descriptor; }

    @Override
    public void serialize(Encoder encoder, Object value) {
        // The generic entry point casts to String, so any other type throws ClassCastException,
        // and null fails the check below.
        serialize(encoder, (String) value);
    }

    public void serialize(Encoder encoder, String value) {
        Intrinsics.checkNotNullParameter(encoder, "encoder");
        Intrinsics.checkNotNullParameter(value, "value");
        // Locale.ROOT keeps the result independent of the device language, so "ID" becomes "id"
        // even under a Turkish locale.
        String lowercase = value.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowercase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        encoder.encodeString(lowercase);
    }
}
