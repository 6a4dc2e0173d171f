/*
 * Turns a JSON object into one of two results. A "value" member is handed to the context as
 * ColorVariants and wrapped in ColorVariantsOrReference.Value. Otherwise the strings of a "ref"
 * array are collected into a Ref. If both keys are present, "value" wins. Any other shape,
 * including input that is not an object, throws JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.common.GsonKt;

import java.lang.reflect.Type;
import java.util.ArrayList;

public final class ColorVariantsOrReferenceDeserializer implements JsonDeserializer<ColorVariantsOrReference> {
    @Override
    public ColorVariantsOrReference deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }
        if (json instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) json;
            JsonElement value = jsonObject.get("value");
            if (value != null) {
                return new ColorVariantsOrReference.Value(
                        (ColorVariants) context.deserialize(
                                value,
                                ColorVariants.class));
            }

            // A null result here skips to the unrecognized-value error below.
            Iterable<JsonElement> refs = GsonKt.arrayWithName(jsonObject, "ref");
            if (refs != null) {
                // Array order is kept in the list. A non-null but empty iterable gives a Ref with
                // an empty list.
                ArrayList<String> references = new ArrayList<>();
                for (JsonElement ref : refs) {
                    String stringValue = GsonKt.getStringValueOrNull(ref);
                    // The first element without a string value aborts the whole parse, so no
                    // partial reference list is ever returned.
                    if (stringValue == null) {
                        throw new JsonParseException("ColorReference values must be strings, was " + ref);
                    }
                    references.add(stringValue);
                }
                return new ColorVariantsOrReference.Ref(references);
            }

            throw new JsonParseException("Unrecognized ColorVariantsOrReference value " + json);
        }
        throw new JsonParseException(
                "Expected a JSON object for ColorVariantsOrReference, got " + json);
    }
}
