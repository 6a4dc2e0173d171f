/*
 * Gson adapter that builds a NewsFeedClientConfiguration in two steps. Gson first fills the
 * intermediate Raw class through the context. Companion.fromRaw then converts it, and a null
 * result becomes a JsonParseException that includes the raw object.
 */
package fi.selbenix.maggio.library.news.configuration;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import fi.selbenix.common.appconfig.ColorParseErrors;

import java.lang.reflect.Type;

public final class NewsFeedClientConfigurationDeserializer implements JsonDeserializer<NewsFeedClientConfiguration> {
    public static final int $stable = 0;

    @Override
    public NewsFeedClientConfiguration deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        if (context != null) {
            NewsFeedClientConfiguration.Raw raw = (NewsFeedClientConfiguration.Raw) context.deserialize(jsonElement, NewsFeedClientConfiguration.Raw.class);
            NewsFeedClientConfiguration fromRaw = NewsFeedClientConfiguration.Companion.fromRaw(raw);
            if (fromRaw != null) {
                return fromRaw;
            }
            throw new JsonParseException("Couldn't convert raw to NewsFeedClientConfiguration: " + raw);
        }
        // Without a context Raw cannot be parsed, so ColorParseErrors.fail is called and null is
        // returned if that call comes back.
        ColorParseErrors.fail("Null context");
        return null;
    }
}
