/*
 * Maps a JSON object to a StackAlignment by which short key is present. The key's value is never
 * read, so {"m": null} and {"m": 0} both give MIDDLE.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class StackAlignmentDeserializer implements JsonDeserializer<StackAlignment> {

    @Override
    public StackAlignment deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        if (jsonDeserializationContext == null) {
            throw new JsonParseException("Context required");
        }

        if (!(jsonElement instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for StackAlignment, got " + jsonElement);
        }

        JsonObject jsonObject = (JsonObject) jsonElement;

        // Keys are tested in this order, so {"t": 1, "b": 1} yields TOP.
        if (jsonObject.get("t") != null) {
            return StackAlignment.TOP;
        }
        if (jsonObject.get("m") != null) {
            return StackAlignment.MIDDLE;
        }
        if (jsonObject.get("b") != null) {
            return StackAlignment.BOTTOM;
        }
        if (jsonObject.get("fb") != null) {
            return StackAlignment.FIRST_BASELINE;
        }
        if (jsonObject.get("lb") != null) {
            return StackAlignment.LAST_BASELINE;
        }

        // An empty object or an unknown key throws. A bare string such as "t" fails earlier, at
        // the object check.
        throw new JsonParseException("Unrecognized StackAlignment value " + jsonElement);
    }

}
