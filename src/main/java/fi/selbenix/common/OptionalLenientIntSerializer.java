/*
 * Lenient JSON decoder for an optional int field. It accepts numbers, numeric strings and
 * fractional values, and turns anything it cannot read into null instead of failing. Decoding
 * reads the raw JsonElement and parses a quoted string as an int. For an unquoted primitive it
 * tries int, then long, then floating point, in that order. Encoding writes a null value as 0, so
 * null does not survive a round trip.
 */
package fi.selbenix.common;

import fi.selbenix.common.extensions.StringKt;

import kotlin.text.StringsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;
import kotlinx.serialization.json.internal.JsonDecodingException;

import org.jetbrains.annotations.NotNull;

public final class OptionalLenientIntSerializer implements KSerializer<Integer> {
    public static final OptionalLenientIntSerializer INSTANCE = new OptionalLenientIntSerializer();

    private OptionalLenientIntSerializer() {
    }

    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("OptionalIntSerializer", PrimitiveKind.INT.INSTANCE);

    @Override
    public Integer deserialize(Decoder decoder) {
        // It needs the raw element to inspect, so it works only with a JSON decoder; any other
        // decoder throws IllegalArgumentException.
        if (!(decoder instanceof JsonDecoder)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else {
            JsonElement element = ((JsonDecoder) decoder).decodeJsonElement();
            if (element instanceof JsonPrimitive) {
                if (((JsonPrimitive) element).isString()) {
                    try {
                        // When ifNotNullOrBlank returns null, the field decodes as null. A string
                        // such as "12a" or "3.5" makes parseInt throw; that is logged as a warning
                        // and also yields null.
                        String content = StringKt.ifNotNullOrBlank(((JsonPrimitive)element).getContent());
                        if (content != null) {
                            return Integer.parseInt(content);
                        } else {
                            return null;
                        }
                    } catch (Throwable e) {
                        Log.warn(e);
                        return null;
                    }
                } else {
                    if (JsonElementKt.getIntOrNull((JsonPrimitive) element) != null) {
                        return JsonElementKt.getInt((JsonPrimitive) element);
                    } else {
                        Long possibleLong = null;

                        try {
                            // Reached for integers too large for int. A non-integer such as 3.9
                            // makes parseLongImpl throw, which leaves possibleLong null.
                            possibleLong = JsonElementKt.parseLongImpl((JsonPrimitive)element);
                        } catch (JsonDecodingException e) {
                            // that wasn't a valid long
                        }

                        if (possibleLong != null) {
                            // The narrowing cast keeps only the low 32 bits, so 2147483648 becomes
                            // -2147483648.
                            return (int) JsonElementKt.getLong((JsonPrimitive) element);
                        } else {
                            if (JsonElementKt.getFloatOrNull((JsonPrimitive) element) != null) {
                                // The cast truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
                                // Values beyond int range clamp to Integer.MAX_VALUE or
                                // Integer.MIN_VALUE.
                                return (int) Double.parseDouble(((JsonPrimitive) element).getContent());
                            } else if (StringsKt.toDoubleOrNull(((JsonPrimitive) element).getContent()) != null) {
                                return (int) Double.parseDouble(((JsonPrimitive) element).getContent());
                            } else {
                                // Unquoted non-numeric primitives, such as true, end here as null.
                                return null;
                            }
                        }
                    }
                }
            } else {
                // Objects and arrays are not read; the warning text is built lazily and the field
                // decodes as null.
                Log.warn(() -> "Unsupported element: " + element);
                return null;
            }
        }
    }

    @NotNull
    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void serialize(Encoder encoder, Integer value) {
        encoder.encodeInt(value != null ? value : 0);
    }
}
