/*
 * Builds a TextStyle from an object holding either a fixed "value" or a computed "expr". Note the
 * key is "expr", not the "expression" used by TemplateBody and ParsedPadding.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class TextStyleDeserializer implements JsonDeserializer<TextStyle> {
    @Override
    public TextStyle deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        if (jsonDeserializationContext == null) {
            throw new JsonParseException("Context required");
        }

        if (!(jsonElement instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for TextStyle, got " + jsonElement);
        }

        JsonObject jsonObject = (JsonObject) jsonElement;

        // "value" is tested first, so an object carrying both keys becomes the fixed-value
        // variant.
        JsonElement value = jsonObject.get("value");
        if (value != null) {
            return new TextStyle.Value((TextStyleValue) jsonDeserializationContext.<TextStyleValue>deserialize(value, TextStyleValue.class));
        }

        JsonElement expr = jsonObject.get("expr");
        if (expr != null) {
            return new TextStyle.Expression((ExpressionTreeNode) jsonDeserializationContext.<ExpressionTreeNode>deserialize(expr, ExpressionTreeNode.class));
        }

        // An object with neither key throws. A non-object, including null, fails earlier at the
        // object check.
        throw new JsonParseException("Unrecognized TextStyle value " + jsonElement);
    }
}
