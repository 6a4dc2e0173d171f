/*
 * Gson deserializer for a list of news assets that drops JSON null entries. A null input returns
 * null, and input that is not an array makes getAsJsonArray throw. Each element is parsed with
 * this class's own Gson instance, not the supplied context, so only default Gson mapping applies.
 * For [a, null, b] the result holds two assets and one warning is logged.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.model.NewsAsset;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public final class NewsAssetListDeserializer implements JsonDeserializer<List<? extends NewsAsset>> {
    public static final int $stable = 8;
    private final Gson gson = new Gson();

    @Override // com.google.gson.JsonDeserializer
    public List<NewsAsset> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        Iterator<JsonElement> it = json.getAsJsonArray().iterator();
        while (it.hasNext()) {
            JsonElement next = it.next();
            if (!(next instanceof JsonNull)) {
                NewsAsset asset = this.gson.fromJson(next, NewsAsset.class);
                arrayList.add(asset);
            } else {
                Log.warn(NewsAssetListDeserializer::nullElementMessage);
            }
        }
        return arrayList;
    }

    /**
     * Supplies the warning text logged for each JSON null entry skipped in the array.
     */
    private static final String nullElementMessage() {
        return "Null elements in news asset list";
    }
}
