/*
 * Reads a ParsedPadding from an object holding either a "value" object with a number v and a
 * SizeUnit u, or an "expression" tree. "value" is tested first.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;

import java.lang.reflect.Type;
import java.util.Objects;

public final class ParsedPaddingDeserializer implements JsonDeserializer<ParsedPadding> {
    @Override
    public ParsedPadding deserialize(JsonElement value, Type type, JsonDeserializationContext context) {
        if (value == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (context == null) {
            throw new JsonParseException("Context required");
        }

        if (!(value instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ParsedPadding, got " + value);
        }

        JsonObject jsonObject = (JsonObject) value;

        // A non-null result selects the fixed-size variant. Because it is tested before
        // expression, an object with both keys becomes Value.
        JsonObject valueObject = GsonKt.objectWithName(jsonObject, "value");
        if (valueObject != null) {
            Double v = (Double) context.deserialize(valueObject.get("v"), double.class);
            SizeUnit u = (SizeUnit) context.deserialize(valueObject.get("u"), SizeUnit.class);
            return new ParsedPadding.Value(v, u);
        }

        JsonElement expression = jsonObject.get("expression");
        if (expression != null) {
            ExpressionTreeNode node = context.deserialize(expression, ExpressionTreeNode.class);
            // When the context yields null, for instance for "expression": null, this throws
            // NullPointerException rather than JsonParseException.
            return new ParsedPadding.Expression(Objects.requireNonNull(node));
        }

        throw new JsonParseException("Unrecognized ParsedPadding type " + value);
    }
}
