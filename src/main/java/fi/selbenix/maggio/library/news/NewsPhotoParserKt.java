/*
 * Reads a value as a string only when it is a JSON string primitive. A missing key, JSON null, a
 * number, a boolean, an object or an array yields null; for example, {"caption": 5} gives null.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class NewsPhotoParserKt {
    public static final String parseString(String name, JsonObject json) {
        return parseString(json.get(name));
    }

    public static final String parseString(JsonElement jsonElement) {
        JsonPrimitive element;
        return (jsonElement == null || !jsonElement.isJsonPrimitive() || !(element = jsonElement.getAsJsonPrimitive()).isString()) ? null : element.getAsString();
    }
}
