/*
 * Converts java.util.UUID to and from its standard text form for kotlinx.serialization. The
 * descriptor declares the value as a primitive string kind, so formats write a plain string
 * instead of a structured object. The private constructor leaves INSTANCE as the only instance,
 * and all uses share it.
 */
package fi.selbenix.common;

import java.util.UUID;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

public final class UuidSerializer implements KSerializer<UUID> {
    public static final UuidSerializer INSTANCE = new UuidSerializer();

    private UuidSerializer() {}

    private static final SerialDescriptor descriptor =
            SerialDescriptorsKt.PrimitiveSerialDescriptor("java.util.UUID", PrimitiveKind.STRING.INSTANCE);

    @Override
    public void serialize(Encoder encoder, UUID value) {
        encoder.encodeString(value.toString());
    }

    @Override
    public UUID deserialize(Decoder decoder) {
        String input = decoder.decodeString();
        // UUID.fromString throws IllegalArgumentException on malformed text, so bad input makes
        // decoding fail instead of producing null.
        return UUID.fromString(input);
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
