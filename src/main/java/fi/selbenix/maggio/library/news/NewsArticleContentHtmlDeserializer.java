/*
 * Gson deserializer that turns a JSON string value into its UTF-8 bytes, so the string "é" becomes
 * two bytes. A missing element, JSON null, a number, a boolean, an object or an array each yield
 * null instead of throwing.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public final class NewsArticleContentHtmlDeserializer implements JsonDeserializer<byte[]> {
    public static final int $stable = 0;

    @Override // com.google.gson.JsonDeserializer
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String asString;
        JsonPrimitive asJsonPrimitive;
        asString = (json == null || !json.isJsonPrimitive() || (asJsonPrimitive = json.getAsJsonPrimitive()) == null || !asJsonPrimitive.isString()) ? null : json.getAsString();
        if (asString != null) {
            return asString.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }
}
