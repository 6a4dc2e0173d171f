package fi.selbenix.common;

import java.net.URL;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind$STRING;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import org.jetbrains.annotations.NotNull;

public final class OptionalUrlSerializer implements KSerializer<URL> {
    public static final OptionalUrlSerializer INSTANCE = new OptionalUrlSerializer();

    private OptionalUrlSerializer() {
    }

    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("URL", PrimitiveKind$STRING.INSTANCE);

    @Override
    public URL deserialize(Decoder decoder) {
        // Any failure, including a malformed URL, an unknown protocol or a decode error, gives
        // null instead of throwing.
        try {
            return new URL(decoder.decodeString());
        } catch (Throwable throwable) {
            return null;
        }
    }

    @NotNull
    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void serialize(Encoder encoder, URL value) {
        // A null value is written as the string "null".
        encoder.encodeString(String.valueOf(value));
    }
}
