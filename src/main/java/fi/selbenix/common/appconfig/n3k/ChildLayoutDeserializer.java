/*
 * Maps a Gson JSON object to one of two ChildLayout constants by checking which marker key is
 * present, without reading that key's value. Input that is not an object, or an object with
 * neither key, ends in a JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ChildLayoutDeserializer implements JsonDeserializer<ChildLayout> {
    @Override
    public ChildLayout deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ChildLayout, got " + json);
        }
        JsonObject jsonObject = (JsonObject) json;
        // The "lv" key is tested before "fh", so an object carrying both keys yields
        // LINEAR_VERTICAL.
        if (jsonObject.get("lv") != null) {
            return ChildLayout.LINEAR_VERTICAL;
        }
        if (jsonObject.get("fh") != null) {
            return ChildLayout.FLOW_HORIZONTAL;
        }
        throw new JsonParseException("Unrecognized ChildLayout value " + json);
    }
}
