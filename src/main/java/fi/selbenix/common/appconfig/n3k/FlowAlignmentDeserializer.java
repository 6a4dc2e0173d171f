/*
 * Accepts only a JSON object containing the key "c", which maps to FlowAlignment.CENTER whatever
 * its value. Any other input, including an object without "c" or input that is not an object,
 * throws JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class FlowAlignmentDeserializer implements JsonDeserializer<FlowAlignment> {
    @Override
    public FlowAlignment deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        // A null json fails this instanceof test, so it gets this message with "null" appended.
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for FlowAlignment, got " + json);
        }
        if (((JsonObject) json).get("c") != null) {
            return FlowAlignment.CENTER;
        }
        throw new JsonParseException("Unrecognized FlowAlignment value " + json);
    }
}
