package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;

/** Reads a URL string; one that is no URL reads as null. */
final class UrlParser implements JsonDeserializer<URL> {
    @Override
    public URL deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            return new URL(json.getAsString());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
