/*
 * Chooses an ExpressionTreeAtom subtype from the marker key a JSON object contains, then hands the
 * decoding to the context for that concrete class. Keys are tested in the order "number", "n_u",
 * "string", "ref", and the first match wins.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionTreeAtomDeserializer implements JsonDeserializer<ExpressionTreeAtom> {
    @Override
    public ExpressionTreeAtom deserialize(
            JsonElement json,
            Type type,
            JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (!json.isJsonObject()) {
            throw new JsonParseException("Expected a JSON object");
        }
        JsonObject jsonObject = json.getAsJsonObject();
        // For "number", "string" and "ref" the whole object is passed, so those subtypes read
        // their fields from it. Only "n_u" passes just its nested value.
        if (jsonObject.has("number")) {
            return context.deserialize(
                    json,
                    ExpressionTreeAtom.Number.class);
        }
        if (jsonObject.has("n_u")) {
            return context.deserialize(
                    jsonObject.get("n_u"),
                    ExpressionTreeAtom.NumberAndUnit.class);
        }
        if (jsonObject.has("string")) {
            return context.deserialize(
                    json,
                    ExpressionTreeAtom.String.class);
        }
        if (jsonObject.has("ref")) {
            return context.deserialize(
                    json,
                    ExpressionTreeAtom.Reference.class);
        }
        // Reached by an object with none of the four keys, such as an empty {}.
        throw new JsonParseException("Unsupported ExpressionTreeAtom format");
    }
}
