package fi.selbenix.common;

import java.net.MalformedURLException;
import java.net.URL;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Writes a URL as its toString() text and reads it back through the URL constructor, so the
 * encoded form is a plain string.
 */
public final class UrlSerializer implements KSerializer<URL> {
    public static final UrlSerializer INSTANCE = new UrlSerializer();

    private UrlSerializer() {}

    private static final SerialDescriptor descriptor =
            SerialDescriptorsKt.PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING.INSTANCE);

    @Override
    public void serialize(Encoder encoder, URL value) {
        encoder.encodeString(value.toString());
    }

    @Override
    public URL deserialize(Decoder decoder) {
        String input = decoder.decodeString();
        try {
            return new URL(input);
        } catch (MalformedURLException e) {
            // deserialize cannot declare the checked MalformedURLException, so it is rethrown as
            // is rather than wrapped; callers see that exact type.
            throw sneakyThrow(e);
        }
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
