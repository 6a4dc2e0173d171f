/*
 * Parses Tink's serialized AES-GCM keys into AES-GCM key objects, and also serves as the log
 * message that AppconfigDownload.download logs when the device is offline. Parsing checks the type
 * URL, decodes the key proto and accepts only version 0 with a 16, 24 or 32-byte key value. It
 * then maps the output prefix type to a variant and builds parameters with a fixed 12-byte IV and
 * 16-byte tag. The serialization's ID requirement is passed on to the built key.
 */
package fi.selbenix.common.appconfig;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.SecretKeyAccess;
import com.google.crypto.tink.aead.AesGcmParameters;
import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.util.SecretBytes;

import fi.selbenix.common.Log;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

// Supplies the "no internet" log message and also parses AES-GCM keys for Tink
public final class AesGcmKeyParser implements KeyParser.KeyParsingFunction<ProtoKeySerialization>, Log.LogMessage {
    @Override
    public String message() {
        // Returns the shared offline text from AppconfigDownload, so this message and that class's
        // text cannot drift apart.
        return AppconfigDownload.internetUnavailableMessage();
    }

    @Override
    public Key parseKey(ProtoKeySerialization protoKeySerialization, SecretKeyAccess access) throws GeneralSecurityException {
        // Any other type URL is rejected with an unchecked exception before the payload is
        // decoded.
        if (!protoKeySerialization.getTypeUrl().equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
            throw new IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters");
        } else {
            try {
                AesGcmKey keyProto = AesGcmKey.parseFrom(protoKeySerialization.getValue(), ExtensionRegistryLite.getEmptyRegistry());
                if (!(keyProto.getVersion() == 0)) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                // Starts as NO_PREFIX, which is what a RAW prefix type keeps because that branch
                // assigns nothing.
                AesGcmParameters.Variant variant = AesGcmParameters.Variant.NO_PREFIX;
                int size = keyProto.getKeyValue().size();
                // A 20-byte key value, for example, fails here and reports "Invalid key size 20".
                if (!(size == 16 || size == 24) && size != 32) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(size)));
                }
                OutputPrefixType outputPrefixType = protoKeySerialization.getOutputPrefixType();
                int ordinal = outputPrefixType.ordinal();
                // 1: TINK, 2: LEGACY, 3: RAW, 4: CRUNCHY
                if (ordinal == 1) {
                    variant = AesGcmParameters.Variant.TINK;
                } else if (ordinal == 2 || ordinal == 4) {
                    variant = AesGcmParameters.Variant.CRUNCHY;
                } else if (ordinal != 3) {
                    throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                }
                // IV and tag sizes are fixed, so only the key size comes from the serialized data.
                AesGcmParameters aesGcmParameters = AesGcmParameters.builder().setKeySizeBytes(size).setIvSizeBytes(12).setTagSizeBytes(16).setVariant(variant).build();
                com.google.crypto.tink.aead.AesGcmKey.Builder builder = com.google.crypto.tink.aead.AesGcmKey.builder();
                builder.setParameters(aesGcmParameters);
                byte[] byteArray = keyProto.getKeyValue().toByteArray();
                builder.setKeyBytes(SecretBytes.copyFrom(byteArray, InsecureSecretKeyAccess.get()));
                // Carries the key ID over from the serialization, so a prefixed variant gets the
                // same ID it was stored with.
                builder.setIdRequirement(protoKeySerialization.getIdRequirementOrNull());
                return builder.build();
            } catch (InvalidProtocolBufferException e) {
                // A payload that is not valid protobuf is reported as a GeneralSecurityException
                // with a fixed message.
                throw new GeneralSecurityException("Parsing AesGcmKey failed");
            }
        }
    }
}
