/*
 * Builds a TemplateBody from an object holding either "textStyle" or "expression". The present key
 * picks the variant, and its value is deserialized through the context as that variant's content.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class TemplateBodyDeserializer implements JsonDeserializer<TemplateBody> {
    @Override
    public TemplateBody deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        if (jsonDeserializationContext == null) {
            throw new JsonParseException("Context required");
        }
        if (!(jsonElement instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for TemplateBody, got " + jsonElement);
        }
        JsonObject jsonObject = (JsonObject) jsonElement;

        // textStyle is tested first, so an object with both keys becomes the TextStyle variant and
        // the expression is ignored.
        JsonElement jsonElementTextStyle = jsonObject.get("textStyle");
        if (jsonElementTextStyle != null) {
            return new TemplateBody.TextStyle((TextStyleTemplate) jsonDeserializationContext.<TextStyleTemplate>deserialize(jsonElementTextStyle, TextStyleTemplate.class));
        }
        JsonElement jsonElementExpression = jsonObject.get("expression");
        if (jsonElementExpression != null) {
            return new TemplateBody.Expression((ExpressionTreeNode) jsonDeserializationContext.<ExpressionTreeNode>deserialize(jsonElementExpression, ExpressionTreeNode.class));
        }
        // An object with neither key, such as {}, throws instead of yielding an empty body.
        throw new JsonParseException("Unrecognized TemplateBody type " + jsonElement);
    }
}
