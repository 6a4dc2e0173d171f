/*
 * Gson deserializer that turns a JSON array into a list of NewsItem, converting each element
 * through the context. An element whose conversion throws is logged and left out, so one bad item
 * does not fail the whole list.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class NewsItemTypeArrayDeserializer implements JsonDeserializer<List<? extends NewsItem>> {
    public static final int $stable = 0;

    @Override
    @NotNull
    public List<NewsItem> deserialize(@NotNull JsonElement jsonElement, @NotNull Type type, @NotNull JsonDeserializationContext jsonDeserializationContext) {
        // Input that is not a JSON array makes Gson throw here, before any item is read.
        JsonArray asJsonArray = jsonElement.getAsJsonArray();
        List<NewsItem> items = new ArrayList<>();
        for (JsonElement next : asJsonArray) {
            try {
                NewsItem deserialize = jsonDeserializationContext.deserialize(next, NewsItem.class);
                items.add(deserialize);
            } catch (Exception e) {
                Log.error("Skipping invalid news item " + next + " - " + e);
            }
        }
        return items;
    }
}
