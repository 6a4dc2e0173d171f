/*
 * kotlinx.serialization serializer that reads and writes java.net.URI as a plain string primitive.
 */
package fi.selbenix.common;

import java.net.URI;
import java.net.URISyntaxException;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import org.jetbrains.annotations.NotNull;

public final class UriSerializer implements KSerializer<URI> {
    public static final UriSerializer INSTANCE = new UriSerializer();

    private UriSerializer() {
    }

    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("URI", PrimitiveKind.STRING.INSTANCE);

    @Override
    public URI deserialize(Decoder decoder) {
        try {
            // A malformed string, such as one containing a space, makes the constructor throw
            // URISyntaxException.
            return new URI(decoder.decodeString());
        } catch (URISyntaxException e) {
            // rethrow always throws, so this throw statement never runs; it only gives the
            // compiler a statement that ends the method.
            throw rethrow(e);
        }
    }

    @NotNull
    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void serialize(Encoder encoder, URI value) {
        encoder.encodeString(value.toString());
    }

    // Throws the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the checked
        // exception without a throws clause.
        throw (T) thrown;
    }
}
