/*
 * Reads a reference specifier from a JSON object keyed "name", "index" or "call". Each key holds
 * an array laid out as [payload, optional flag, next specifier]. The payload is a name string, an
 * index expression, or an array of argument expressions. A third element, if present, is decoded
 * recursively through the context as the following specifier, so specifiers form a chain that ends
 * in null.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class ExpressionTreeReferenceSpecifierDeserializer
        implements JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    @Override
    public ExpressionTreeReferenceSpecifier deserialize(
            JsonElement json,
            Type typeOfT,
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

        // Keys are tested in the order name, index, call, and the first one present wins.
        if (jsonObject.has("name")) {
            JsonArray jsonArray = requireArray(jsonObject.get("name"));
            // The array needs at least two elements. A shorter one makes JsonArray.get throw
            // IndexOutOfBoundsException rather than JsonParseException. Example:
            // {"name":["items",false,{"index":[E,true]}]} yields a Name "items" whose next
            // specifier is an Index on E.
            String name = jsonArray.get(0).getAsString();
            boolean optional = jsonArray.get(1).getAsBoolean();
            return new ExpressionTreeReferenceSpecifier.Name(
                    Objects.requireNonNull(name),
                    optionalSpecifier(context, 2, jsonArray),
                    optional);
        }

        if (jsonObject.has("index")) {
            JsonArray jsonArray = requireArray(jsonObject.get("index"));
            ExpressionTreeNode index =
                    context.deserialize(
                            jsonArray.get(0),
                            ExpressionTreeNode.class);
            boolean optional = jsonArray.get(1).getAsBoolean();
            return new ExpressionTreeReferenceSpecifier.Index(
                    Objects.requireNonNull(index),
                    optionalSpecifier(context, 2, jsonArray),
                    optional);
        }

        if (jsonObject.has("call")) {
            JsonArray jsonArray = requireArray(jsonObject.get("call"));
            ExpressionTreeNode[] arguments =
                    context.deserialize(
                            jsonArray.get(0),
                            ExpressionTreeNode[].class);
            // The arguments are copied into an ArrayList because Arrays.asList returns a
            // fixed-size view. An empty JSON array gives an empty list.
            ArrayList<ExpressionTreeNode> argumentList = new ArrayList<>(Arrays.asList(arguments));
            boolean optional = jsonArray.get(1).getAsBoolean();
            return new ExpressionTreeReferenceSpecifier.Call(
                    argumentList,
                    optionalSpecifier(context, 2, jsonArray),
                    optional);
        }

        throw new JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type");
    }

    /**
     * Callers pass a member already confirmed by has(), so element is never null here. Only a
     * value that is not an array is rejected.
     */
    private static JsonArray requireArray(JsonElement element) {
        if (!element.isJsonArray()) {
            throw new JsonParseException("Expected a JSON array");
        }
        return element.getAsJsonArray();
    }

    private static ExpressionTreeReferenceSpecifier optionalSpecifier(
            JsonDeserializationContext context,
            int index,
            JsonArray jsonArray) {
        // Callers pass only index 2, so any array elements after the third are ignored.
        if (jsonArray.size() > index) {
            return context.deserialize(
                    jsonArray.get(index),
                    ExpressionTreeReferenceSpecifier.class);
        }
        return null;
    }
}
