/*
 * Registers the AEAD primitive wrapper, the AEAD key managers and their proto serializers and
 * parsers in Tink's global registries. The static initializer first builds, for each of eight key
 * manager types, a one-entry map from primitive class to factory with a duplicate check, and calls
 * register() only if every check passes, wrapping a GeneralSecurityException in
 * ExceptionInInitializerError. register() adds the wrapper, MAC config, AES-CTR-HMAC and AES-GCM,
 * then stops in FIPS-only mode. Otherwise it goes on to add EAX, GCM-SIV when the JCE offers that
 * cipher, ChaCha20-Poly1305, both KMS types and XChaCha20-Poly1305.
 */
package com.google.crypto.tink.aead;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.Registry;
import com.google.crypto.tink.config.internal.TinkFipsUtil;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ParametersSerializer$1;
import com.google.crypto.tink.internal.PrimitiveFactory;
import com.google.crypto.tink.mac.MacConfig;
import com.google.crypto.tink.proto.AesCtrHmacAeadKey;
import com.google.crypto.tink.proto.KmsAeadKey;
import com.google.crypto.tink.proto.KmsEnvelopeAeadKey;
import com.google.crypto.tink.proto.RegistryConfig;

import io.sentry.util.InitUtil$$ExternalSyntheticBUOutline0;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Declared abstract and holding only static code, so it is used through the class itself rather
 * than through instances.
 */
public abstract class AeadConfig {
    static {
        // Each of the eight blocks builds a one-element factory array for one key manager type and
        // maps the primitive class that factory yields, here always Aead.class, to the factory.
        PrimitiveFactory[] ctrHmacFactories = {new AesCtrHmacAeadKeyManager$1(Aead.class)};
        HashMap ctrHmacFactoryMap = new HashMap<>();
        PrimitiveFactory ctrHmacFactory = ctrHmacFactories[0];
        // The duplicate test runs against the map built just above for this type alone, before the
        // factory is added to it.
        boolean ctrHmacDuplicate = ctrHmacFactoryMap.containsKey(ctrHmacFactory.clazz);
        Class ctrHmacPrimitive = ctrHmacFactory.clazz;
        // Each later block sits inside the previous block's success branch, so a duplicate at any
        // step stops all further blocks and register() is never called.
        if (!ctrHmacDuplicate) {
            ctrHmacFactoryMap.put(ctrHmacPrimitive, ctrHmacFactory);
            Class ctrHmacFirstPrimitive = ctrHmacFactories[0].clazz;
            Collections.unmodifiableMap(ctrHmacFactoryMap);
            PrimitiveFactory[] gcmFactories = {new AesGcmKeyManager$1(Aead.class)};
            HashMap gcmFactoryMap = new HashMap<>();
            PrimitiveFactory gcmFactory = gcmFactories[0];
            boolean gcmDuplicate = gcmFactoryMap.containsKey(gcmFactory.clazz);
            Class gcmPrimitive = gcmFactory.clazz;
            if (!gcmDuplicate) {
                gcmFactoryMap.put(gcmPrimitive, gcmFactory);
                Class gcmFirstPrimitive = gcmFactories[0].clazz;
                Collections.unmodifiableMap(gcmFactoryMap);
                PrimitiveFactory[] gcmSivFactories = {new AesGcmSivKeyManager$1(Aead.class)};
                HashMap gcmSivFactoryMap = new HashMap<>();
                PrimitiveFactory gcmSivFactory = gcmSivFactories[0];
                boolean gcmSivDuplicate = gcmSivFactoryMap.containsKey(gcmSivFactory.clazz);
                Class gcmSivPrimitive = gcmSivFactory.clazz;
                if (!gcmSivDuplicate) {
                    gcmSivFactoryMap.put(gcmSivPrimitive, gcmSivFactory);
                    Class gcmSivFirstPrimitive = gcmSivFactories[0].clazz;
                    Collections.unmodifiableMap(gcmSivFactoryMap);
                    PrimitiveFactory[] eaxFactories = {new AesEaxKeyManager$1(Aead.class)};
                    HashMap eaxFactoryMap = new HashMap<>();
                    PrimitiveFactory eaxFactory = eaxFactories[0];
                    boolean eaxDuplicate = eaxFactoryMap.containsKey(eaxFactory.clazz);
                    Class eaxPrimitive = eaxFactory.clazz;
                    if (!eaxDuplicate) {
                        eaxFactoryMap.put(eaxPrimitive, eaxFactory);
                        Class eaxFirstPrimitive = eaxFactories[0].clazz;
                        Collections.unmodifiableMap(eaxFactoryMap);
                        PrimitiveFactory[] kmsFactories = {new KmsAeadKeyManager$1(Aead.class)};
                        HashMap kmsFactoryMap = new HashMap<>();
                        PrimitiveFactory kmsFactory = kmsFactories[0];
                        boolean kmsDuplicate = kmsFactoryMap.containsKey(kmsFactory.clazz);
                        Class kmsPrimitive = kmsFactory.clazz;
                        if (!kmsDuplicate) {
                            kmsFactoryMap.put(kmsPrimitive, kmsFactory);
                            Class kmsFirstPrimitive = kmsFactories[0].clazz;
                            Collections.unmodifiableMap(kmsFactoryMap);
                            PrimitiveFactory[] kmsEnvelopeFactories = {new KmsEnvelopeAeadKeyManager$1(Aead.class)};
                            HashMap kmsEnvelopeFactoryMap = new HashMap<>();
                            PrimitiveFactory kmsEnvelopeFactory = kmsEnvelopeFactories[0];
                            boolean kmsEnvelopeDuplicate = kmsEnvelopeFactoryMap.containsKey(kmsEnvelopeFactory.clazz);
                            Class kmsEnvelopePrimitive = kmsEnvelopeFactory.clazz;
                            if (!kmsEnvelopeDuplicate) {
                                kmsEnvelopeFactoryMap.put(kmsEnvelopePrimitive, kmsEnvelopeFactory);
                                Class kmsEnvelopeFirstPrimitive = kmsEnvelopeFactories[0].clazz;
                                Collections.unmodifiableMap(kmsEnvelopeFactoryMap);
                                PrimitiveFactory[] chaChaFactories = {new ChaCha20Poly1305KeyManager$1(Aead.class)};
                                HashMap chaChaFactoryMap = new HashMap<>();
                                PrimitiveFactory chaChaFactory = chaChaFactories[0];
                                boolean chaChaDuplicate = chaChaFactoryMap.containsKey(chaChaFactory.clazz);
                                Class chaChaPrimitive = chaChaFactory.clazz;
                                if (!chaChaDuplicate) {
                                    chaChaFactoryMap.put(chaChaPrimitive, chaChaFactory);
                                    Class chaChaFirstPrimitive = chaChaFactories[0].clazz;
                                    Collections.unmodifiableMap(chaChaFactoryMap);
                                    PrimitiveFactory[] xChaChaFactories = {new XChaCha20Poly1305KeyManager$1(Aead.class)};
                                    HashMap xChaChaFactoryMap = new HashMap<>();
                                    PrimitiveFactory xChaChaFactory = xChaChaFactories[0];
                                    boolean xChaChaDuplicate = xChaChaFactoryMap.containsKey(xChaChaFactory.clazz);
                                    Class xChaChaPrimitive = xChaChaFactory.clazz;
                                    if (!xChaChaDuplicate) {
                                        xChaChaFactoryMap.put(xChaChaPrimitive, xChaChaFactory);
                                        Class xChaChaFirstPrimitive = xChaChaFactories[0].clazz;
                                        Collections.unmodifiableMap(xChaChaFactoryMap);
                                        int i = RegistryConfig.CONFIG_NAME_FIELD_NUMBER;
                                        try {
                                            // Registration happens during class initialization, so
                                            // the first active use of AeadConfig triggers it; for
                                            // example, an explicit register() call first
                                            // initializes the class, which runs register(), and
                                            // then runs it a second time.
                                            register();
                                        } catch (GeneralSecurityException e) {
                                            // Wrapping as ExceptionInInitializerError marks the
                                            // class erroneous, so later uses in the same class
                                            // loader fail with NoClassDefFoundError instead of
                                            // retrying.
                                            throw new ExceptionInInitializerError(e);
                                        }
                                    } else {
                                        // In the duplicate branch for the last type, the
                                        // primitive's canonical name and a fixed message go to
                                        // InitUtil$$ExternalSyntheticBUOutline0.m, and register()
                                        // is skipped.
                                        InitUtil$$ExternalSyntheticBUOutline0.m(xChaChaPrimitive.getCanonicalName(),
                                                "KeyTypeManager constructed with duplicate factories for primitive ");
                                    }
                                } else {
                                    InitUtil$$ExternalSyntheticBUOutline0.m(chaChaPrimitive.getCanonicalName(),
                                            "KeyTypeManager constructed with duplicate factories for primitive ");
                                }
                            } else {
                                InitUtil$$ExternalSyntheticBUOutline0.m(kmsEnvelopePrimitive.getCanonicalName(),
                                        "KeyTypeManager constructed with duplicate factories for primitive ");
                            }
                        } else {
                            InitUtil$$ExternalSyntheticBUOutline0.m(kmsPrimitive.getCanonicalName(),
                                    "KeyTypeManager constructed with duplicate factories for primitive ");
                        }
                    } else {
                        InitUtil$$ExternalSyntheticBUOutline0.m(eaxPrimitive.getCanonicalName(),
                                "KeyTypeManager constructed with duplicate factories for primitive ");
                    }
                } else {
                    InitUtil$$ExternalSyntheticBUOutline0.m(gcmSivPrimitive.getCanonicalName(),
                            "KeyTypeManager constructed with duplicate factories for primitive ");
                }
            } else {
                InitUtil$$ExternalSyntheticBUOutline0.m(gcmPrimitive.getCanonicalName(),
                        "KeyTypeManager constructed with duplicate factories for primitive ");
            }
        } else {
            // Same handling for the first type; a duplicate here skips all seven later blocks as
            // well as register().
            InitUtil$$ExternalSyntheticBUOutline0.m(ctrHmacPrimitive.getCanonicalName(),
                    "KeyTypeManager constructed with duplicate factories for primitive ");
        }
    }

    /**
     * Order matters for the FIPS cutoff: everything before the useOnlyFips check is registered in
     * both modes, and everything after it only outside FIPS-only mode. Each registerKeyManager
     * call passes true, which in Tink allows new keys of that type to be generated.
     */
    public static void register() throws GeneralSecurityException {
        // The AEAD primitive wrapper and the MAC configuration are set up before any AEAD key
        // manager is added.
        Registry.registerPrimitiveWrapper(AeadWrapper.WRAPPER);
        MacConfig.register();
        // AES-CTR-HMAC gets a key manager here but no serializer or parser entries, unlike AES-GCM
        // just below.
        Registry.registerKeyManager(new AesCtrHmacAeadKeyManager(AesCtrHmacAeadKey.class, new PrimitiveFactory[]{new AesCtrHmacAeadKeyManager$1(Aead.class)}), true);
        Registry.registerKeyManager(new AesGcmKeyManager(com.google.crypto.tink.proto.AesGcmKey.class, new PrimitiveFactory[]{new AesGcmKeyManager$1(Aead.class)}), true);
        ParametersSerializer$1 gcmParametersSerializer = AesGcmProtoSerialization.PARAMETERS_SERIALIZER;
        // One shared global registry receives the proto serializer and parser for both parameters
        // and keys of each type, so keys can be written out and read back.
        MutableSerializationRegistry mutableSerializationRegistry = MutableSerializationRegistry.GLOBAL_INSTANCE;
        mutableSerializationRegistry.registerParametersSerializer(AesGcmProtoSerialization.PARAMETERS_SERIALIZER);
        mutableSerializationRegistry.registerParametersParser(AesGcmProtoSerialization.PARAMETERS_PARSER);
        mutableSerializationRegistry.registerKeySerializer(AesGcmProtoSerialization.KEY_SERIALIZER);
        mutableSerializationRegistry.registerKeyParser(AesGcmProtoSerialization.KEY_PARSER);
        // Example: in FIPS-only mode, only the AES-CTR-HMAC and AES-GCM managers and AES-GCM
        // serialization are present after this returns, while EAX, GCM-SIV, both ChaCha variants
        // and both KMS managers are absent.
        if (TinkFipsUtil.useOnlyFips()) {
            return;
        }
        Registry.registerKeyManager(new AesEaxKeyManager(com.google.crypto.tink.proto.AesEaxKey.class, new PrimitiveFactory[]{new AesEaxKeyManager$1(Aead.class)}), true);
        mutableSerializationRegistry.registerParametersSerializer(AesEaxProtoSerialization.PARAMETERS_SERIALIZER);
        mutableSerializationRegistry.registerParametersParser(AesEaxProtoSerialization.PARAMETERS_PARSER);
        mutableSerializationRegistry.registerKeySerializer(AesEaxProtoSerialization.KEY_SERIALIZER);
        mutableSerializationRegistry.registerKeyParser(AesEaxProtoSerialization.KEY_PARSER);
        // AES-GCM-SIV is registered only when the platform provides the cipher
        gcmSiv: {
            try {
                // The returned Cipher is discarded; the call only probes whether an installed JCE
                // provider supports this transformation.
                Cipher.getInstance("AES/GCM-SIV/NoPadding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                // Leaving the labeled block skips only GCM-SIV's manager and serialization, and
                // registration continues with ChaCha20-Poly1305 rather than failing.
                break gcmSiv;
            }
            // Reached only when the probe succeeds, so GCM-SIV's manager and serialization are
            // always added together.
            Registry.registerKeyManager(new AesGcmSivKeyManager(com.google.crypto.tink.proto.AesGcmSivKey.class, new PrimitiveFactory[]{new AesGcmSivKeyManager$1(Aead.class)}), true);
            mutableSerializationRegistry.registerParametersSerializer(AesGcmSivProtoSerialization.PARAMETERS_SERIALIZER);
            mutableSerializationRegistry.registerParametersParser(AesGcmSivProtoSerialization.PARAMETERS_PARSER);
            mutableSerializationRegistry.registerKeySerializer(AesGcmSivProtoSerialization.KEY_SERIALIZER);
            mutableSerializationRegistry.registerKeyParser(AesGcmSivProtoSerialization.KEY_PARSER);
        }
        Registry.registerKeyManager(new ChaCha20Poly1305KeyManager(com.google.crypto.tink.proto.ChaCha20Poly1305Key.class, new PrimitiveFactory[]{new ChaCha20Poly1305KeyManager$1(Aead.class)}), true);
        ParametersSerializer$1 chaChaParametersSerializer = ChaCha20Poly1305ProtoSerialization.PARAMETERS_SERIALIZER;
        // Same GLOBAL_INSTANCE as mutableSerializationRegistry, so the ChaCha20-Poly1305 and
        // XChaCha20-Poly1305 entries land in the same registry as the AES ones.
        MutableSerializationRegistry chaChaSerializationRegistry = MutableSerializationRegistry.GLOBAL_INSTANCE;
        chaChaSerializationRegistry.registerParametersSerializer(ChaCha20Poly1305ProtoSerialization.PARAMETERS_SERIALIZER);
        chaChaSerializationRegistry.registerParametersParser(ChaCha20Poly1305ProtoSerialization.PARAMETERS_PARSER);
        chaChaSerializationRegistry.registerKeySerializer(ChaCha20Poly1305ProtoSerialization.KEY_SERIALIZER);
        chaChaSerializationRegistry.registerKeyParser(ChaCha20Poly1305ProtoSerialization.KEY_PARSER);
        // The two KMS types get key managers but no serializer or parser entries here, unlike the
        // other types after the FIPS check.
        Registry.registerKeyManager(new KmsAeadKeyManager(KmsAeadKey.class, new PrimitiveFactory[]{new KmsAeadKeyManager$1(Aead.class)}), true);
        Registry.registerKeyManager(new KmsEnvelopeAeadKeyManager(KmsEnvelopeAeadKey.class, new PrimitiveFactory[]{new KmsEnvelopeAeadKeyManager$1(Aead.class)}), true);
        // XChaCha20-Poly1305 is registered last, so if any earlier call throws, it and its
        // serialization entries are not reached.
        Registry.registerKeyManager(new XChaCha20Poly1305KeyManager(com.google.crypto.tink.proto.XChaCha20Poly1305Key.class, new PrimitiveFactory[]{new XChaCha20Poly1305KeyManager$1(Aead.class)}), true);
        chaChaSerializationRegistry.registerParametersSerializer(XChaCha20Poly1305ProtoSerialization.PARAMETERS_SERIALIZER);
        chaChaSerializationRegistry.registerParametersParser(XChaCha20Poly1305ProtoSerialization.PARAMETERS_PARSER);
        chaChaSerializationRegistry.registerKeySerializer(XChaCha20Poly1305ProtoSerialization.KEY_SERIALIZER);
        chaChaSerializationRegistry.registerKeyParser(XChaCha20Poly1305ProtoSerialization.KEY_PARSER);
    }
}
