/*
 * Builds an ElementPadding from a JSON object holding one of three wrapper keys. "single" holds
 * one padding; "directional" holds vertical and horizontal paddings under "v" and "h"; "all" holds
 * four paddings under "t", "r", "b" and "l". Each inner padding is delegated to the context as
 * ParsedPadding and must come back non-null. The keys are tried in that order, so the first one
 * found wins.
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

public final class ElementPaddingDeserializer implements JsonDeserializer<ElementPadding> {
    @Override
    public ElementPadding deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ElementPadding, got " + json);
        }
        JsonObject jsonObject = (JsonObject) json;

        // On a null result the next form, "directional", is tried.
        JsonObject single = GsonKt.objectWithName(jsonObject, "single");
        if (single != null) {
            // A null padding from the context makes requireNonNull throw a NullPointerException
            // rather than a JsonParseException, so callers catching only parse errors will not see
            // it as one.
            return new ElementPadding.Single(
                    Objects.requireNonNull(
                            (ParsedPadding) context.deserialize(
                                    single,
                                    ParsedPadding.class)));
        }

        JsonObject directional = GsonKt.objectWithName(jsonObject, "directional");
        if (directional != null) {
            JsonObject vertical = GsonKt.tryObjectWithName(directional, "v");
            JsonObject horizontal = GsonKt.tryObjectWithName(directional, "h");
            // The vertical padding is passed as the first argument and the horizontal one as the
            // second.
            return new ElementPadding.Directional(
                    Objects.requireNonNull(
                            (ParsedPadding) context.deserialize(
                                    vertical,
                                    ParsedPadding.class)),
                    Objects.requireNonNull(
                            (ParsedPadding) context.deserialize(
                                    horizontal,
                                    ParsedPadding.class)));
        }

        JsonObject all = GsonKt.objectWithName(jsonObject, "all");
        if (all != null) {
            // Arguments are passed in the order top, right, bottom, left. For example,
            // {"all":{"t":A,"r":B,"b":C,"l":D}} passes A first and D last.
            return new ElementPadding.AllSides(
                    Objects.requireNonNull(
                            (ParsedPadding) context.deserialize(
                                    GsonKt.tryObjectWithName(all, "t"),
                                    ParsedPadding.class)),
                    Objects.requireNonNull(
                            (ParsedPadding) context.deserialize(
                                    GsonKt.tryObjectWithName(all, "r"),
                                    ParsedPadding.class)),
                    Objects.requireNonNull(
                            (ParsedPadding) context.deserialize(
                                    GsonKt.tryObjectWithName(all, "b"),
                                    ParsedPadding.class)),
                    Objects.requireNonNull(
                            (ParsedPadding) context.deserialize(
                                    GsonKt.tryObjectWithName(all, "l"),
                                    ParsedPadding.class)));
        }

        // Reached by an object with none of the three keys, such as an empty {}.
        throw new JsonParseException("Unrecognized ElementPadding type " + json);
    }
}
