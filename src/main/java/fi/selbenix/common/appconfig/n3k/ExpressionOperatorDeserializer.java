/*
 * Converts a JSON primitive holding an operator symbol into the matching ExpressionOperator
 * constant. The symbols cover four arithmetic operators, four ordering comparisons, equality and
 * inequality, logical and/or, and "??" for nil coalescing. Matching is exact, so surrounding
 * spaces or any other spelling fail.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionOperatorDeserializer implements JsonDeserializer<ExpressionOperator> {
    @Override
    public ExpressionOperator deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {
        // The context is never used, so no null check is made for it.
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Operator must be a primitive");
        }
        // getAsString also accepts number and boolean primitives. A primitive such as 1 becomes
        // "1" and falls through to the default error rather than failing the primitive check.
        String jsonString = json.getAsJsonPrimitive().getAsString();
        switch (jsonString) {
            case "*": return ExpressionOperator.MULTIPLICATION;
            case "/": return ExpressionOperator.DIVISION;
            case "+": return ExpressionOperator.ADDITION;
            case "-": return ExpressionOperator.SUBTRACTION;
            case "<": return ExpressionOperator.LT;
            case "<=": return ExpressionOperator.LTE;
            case ">": return ExpressionOperator.GT;
            case ">=": return ExpressionOperator.GTE;
            case "==": return ExpressionOperator.EQUALS;
            case "!=": return ExpressionOperator.NOT_EQUALS;
            case "&&": return ExpressionOperator.AND;
            case "||": return ExpressionOperator.OR;
            case "??": return ExpressionOperator.NIL_COALESCE;
            default: throw new JsonParseException("Unrecognized operator string '" + jsonString + "'");
        }
    }
}
