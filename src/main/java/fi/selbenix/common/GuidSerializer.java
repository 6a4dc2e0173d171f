package fi.selbenix.common;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Writes a Guid as its toString form. Decoding requires Guid.Companion.newGuid to accept that same
 * form.
 */
public final class GuidSerializer implements KSerializer<Guid> {
    public static final GuidSerializer INSTANCE = new GuidSerializer();
    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("fi.selbenix.common.Guid", PrimitiveKind.STRING.INSTANCE);

    private GuidSerializer() {
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public Guid deserialize(Decoder decoder) {
        Guid newGuid = Guid.Companion.newGuid(decoder.decodeString());
        if (newGuid != null) {
            return newGuid;
        }
        // newGuid returns null for an unparseable string. deserialize cannot declare a checked
        // exception, so sneakyThrow lets a plain Exception escape instead.
        throw sneakyThrow(new Exception("Invalid guid"));
    }

    @Override // kotlinx.serialization.SerializationStrategy, kotlinx.serialization.KSerializer
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public void serialize(Encoder encoder, Guid value) {
        encoder.encodeString(value.toString());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
