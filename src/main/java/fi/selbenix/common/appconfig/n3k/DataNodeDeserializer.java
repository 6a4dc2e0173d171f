/*
 * Reads a JSON object whose only recognized member is "fallbackImage". That member is deserialized
 * through the context as a FallbackImageNode and wrapped in DataNode.FallbackImage. Anything else,
 * including input that is not an object, throws JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class DataNodeDeserializer implements JsonDeserializer<DataNode> {
    @Override
    public DataNode deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for DataNode, got " + json);
        }
        JsonElement fallbackImage = ((JsonObject) json).get("fallbackImage");
        // Only the nested value is passed on, so the FallbackImageNode decoding never sees the
        // "fallbackImage" wrapper key.
        if (fallbackImage != null) {
            return new DataNode.FallbackImage(
                    (FallbackImageNode) context.deserialize(fallbackImage, FallbackImageNode.class));
        }
        throw new JsonParseException("Unrecognized DataNode type " + json);
    }
}
