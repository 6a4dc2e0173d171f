package fi.selbenix.common.appconfig;

import com.google.crypto.tink.Key;
import com.google.crypto.tink.aead.AesGcmKey$Builder;
import com.google.crypto.tink.aead.AesGcmParameters;
import com.google.crypto.tink.aead.AesGcmParameters$Variant;
import com.google.crypto.tink.internal.KeyParser$KeyParsingFunction;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.util.Bytes;
import com.google.crypto.tink.util.SecretBytes;

import fi.selbenix.common.CommonIntentLauncher$$ExternalSyntheticLambda5;
import fi.selbenix.common.Log;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

// Supplies the "no internet" log message and also parses AES-GCM keys for Tink
public final class AesGcmKeyParser implements KeyParser$KeyParsingFunction, Log.LogMessage {
    @Override
    public String message() {
        return AppconfigDownload.internetUnavailableMessage();
    }

    @Override
    public Key parseKey(ProtoKeySerialization protoKeySerialization) throws GeneralSecurityException {
        // Only serializations of the Tink AesGcmKey type URL are accepted.
        if (!protoKeySerialization.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
            throw new IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters");
        } else {
            try {
                AesGcmKey keyProto = AesGcmKey.parseFrom(protoKeySerialization.value, ExtensionRegistryLite.getEmptyRegistry());
                // Keys with any proto version other than 0 are rejected.
                if (!(keyProto.getVersion() == 0)) {
                    throw new GeneralSecurityException("Only version 0 keys are accepted");
                }
                AesGcmParameters$Variant variant = AesGcmParameters$Variant.NO_PREFIX;
                int size = keyProto.getKeyValue().size();
                // Only AES-128, AES-192 and AES-256 key lengths pass. For example, a 20-byte key
                // throws.
                if (!(size == 16 || size == 24) && size != 32) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(size)));
                }
                OutputPrefixType outputPrefixType = protoKeySerialization.outputPrefixType;
                int ordinal = outputPrefixType.ordinal();
                // 1: TINK, 2: LEGACY, 3: RAW, 4: CRUNCHY
                if (ordinal == 1) {
                    variant = AesGcmParameters$Variant.TINK;
                } else if (ordinal == 2 || ordinal == 4) {
                    variant = AesGcmParameters$Variant.CRUNCHY;
                } else if (ordinal != 3) {
                    throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                }
                // The key size is taken from the proto. The 12-byte IV and 16-byte tag are fixed,
                // so keys with other sizes cannot be expressed here.
                AesGcmParameters aesGcmParameters = new AesGcmParameters(size, 12, 16, variant);
                AesGcmKey$Builder builder = new AesGcmKey$Builder();
                builder.keyBytes = null;
                builder.idRequirement = null;
                builder.parameters = aesGcmParameters;
                byte[] byteArray = keyProto.getKeyValue().toByteArray();
                Bytes keyBytes = Bytes.copyFrom(byteArray);
                builder.keyBytes = new SecretBytes(keyBytes);
                // The id requirement is copied from the serialization as-is, so it has to fit the
                // chosen variant for build() to succeed.
                builder.idRequirement = protoKeySerialization.idRequirement;
                return builder.build();
            } catch (InvalidProtocolBufferException e) {
                CommonIntentLauncher$$ExternalSyntheticLambda5.m("Parsing AesGcmKey failed");
            }
        }
        return null;
    }
}
