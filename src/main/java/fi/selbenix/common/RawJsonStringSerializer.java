package fi.selbenix.common;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind$STRING;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;

public final class RawJsonStringSerializer implements KSerializer<String> {
	public static final RawJsonStringSerializer INSTANCE = new RawJsonStringSerializer();

	private RawJsonStringSerializer() {
	}

	private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("RawJsonStringSerializer", PrimitiveKind$STRING.INSTANCE);

	@Override
	public String deserialize(Decoder decoder) {
		if (!(decoder instanceof JsonDecoder)) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		JsonElement element = ((JsonDecoder) decoder).decodeJsonElement();
		// A JSON string gives its unquoted content. Anything else gives its JSON text: 5 gives
		// "5", null gives "null", and {"a":1} gives "{\"a\":1}".
		if (element instanceof JsonPrimitive && ((JsonPrimitive) element).isString()) {
			return ((JsonPrimitive) element).getContent();
		} else {
			return element.toString();
		}
	}

	@NotNull
	@Override
	public SerialDescriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public void serialize(Encoder encoder, String value) {
		// This always writes a JSON string, so an object read in comes back out as a quoted
		// string.
		encoder.encodeString(value);
	}
}
