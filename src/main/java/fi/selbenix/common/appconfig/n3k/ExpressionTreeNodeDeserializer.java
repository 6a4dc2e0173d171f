/*
 * Decodes an expression tree node from a JSON object. "atom" objects are handed to the context as
 * ExpressionTreeNode.Atom. "operation" objects become a binary Operation built from an operator
 * and two operand nodes. Operands are decoded through the context as ExpressionTreeNode again, so
 * nested operations are read recursively, left operand before right.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Objects;

public final class ExpressionTreeNodeDeserializer implements JsonDeserializer<ExpressionTreeNode> {
    @Override
    public ExpressionTreeNode deserialize(
            JsonElement json,
            Type type,
            JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ExpressionTreeNode, got " + json);
        }
        JsonObject jsonObject = (JsonObject) json;
        // "atom" is checked before "operation", so an object with both keys is read as an atom.
        if (jsonObject.has("atom")) {
            return context.deserialize(json, ExpressionTreeNode.Atom.class);
        }
        if (jsonObject.has("operation")) {
            return parseOperation(jsonObject.get("operation"), context);
        }
        throw new JsonParseException("Unrecognized ExpressionTreeNode type");
    }

    /**
     * A JSON null under "operation" arrives as a JsonNull rather than null, and fails the
     * isJsonObject test here.
     */
    private ExpressionTreeNode.Operation parseOperation(
            JsonElement operation,
            JsonDeserializationContext context) {
        if (operation == null || !operation.isJsonObject()) {
            throw new JsonParseException("Expected a JSON object for operation");
        }
        return parseOperation(
                operation.getAsJsonObject(),
                context);
    }

    private ExpressionTreeNode.Operation parseOperation(
            JsonObject operation,
            JsonDeserializationContext context) {
        if (!operation.has("operator") || !operation.has("operands")) {
            throw new JsonParseException("Expected operator and operands for operation " + operation);
        }

        // The operator is decoded before the operands, so a bad operator fails before any operand
        // is read.
        ExpressionOperator operator =
                context.deserialize(
                        operation.get("operator"),
                        ExpressionOperator.class);

        JsonElement operandsElement = operation.get("operands");
        if (operandsElement == null || !operandsElement.isJsonArray()) {
            throw new JsonParseException("Expected an array of operands, got " + operandsElement);
        }
        JsonArray operandsArray = operandsElement.getAsJsonArray();

        // Longer arrays are accepted and the extra elements are ignored. For example, [a, b, c]
        // yields an operation on a and b only.
        if (operandsArray.size() < 2) {
            throw new JsonParseException("Expected two operands, got " + operandsArray);
        }

        ExpressionTreeNode left = context.deserialize(operandsArray.get(0), ExpressionTreeNode.class);

        ExpressionTreeNode right = context.deserialize(operandsArray.get(1), ExpressionTreeNode.class);

        // A null result from the context for the operator or for either operand becomes a
        // NullPointerException here, not a JsonParseException.
        return new ExpressionTreeNode.Operation(
                Objects.requireNonNull(operator),
                Objects.requireNonNull(left),
                Objects.requireNonNull(right));
    }
}
