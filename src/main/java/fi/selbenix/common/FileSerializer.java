/*
 * kotlinx.serialization serializer that stores a File as one string primitive. serialize writes
 * the absolute path, and deserialize builds a File from that string. A relative path therefore
 * comes back absolute, resolved against the working directory at the time it was written.
 */
package fi.selbenix.common;

import java.io.File;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

public final class FileSerializer implements KSerializer<File> {
    public static final FileSerializer INSTANCE = new FileSerializer();
    /**
     * Declared as a STRING primitive, so formats encode the file as a plain string value.
     */
    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("java.io.File", PrimitiveKind.STRING.INSTANCE);

    private FileSerializer() {
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    public File deserialize(Decoder decoder) {
        return new File(decoder.decodeString());
    }

    @Override // kotlinx.serialization.SerializationStrategy, kotlinx.serialization.KSerializer
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public void serialize(Encoder encoder, File value) {
        // The absolute path makes the stored value independent of the working directory at read
        // time.
        String absolutePath = value.getAbsolutePath();
        encoder.encodeString(absolutePath);
    }
}
