/*
 * Picks the concrete NewsItem type for a JSON object from its layout style. The value "ad" gives a
 * NewsBannerAd and any other value gives a NewsArticle. A non-object, or an object with neither
 * style key, fails with JsonParseException.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import fi.selbenix.maggio.library.news.banner.NewsBannerAd

import java.lang.reflect.Type

public class NewsItemTypeDeserializer : JsonDeserializer<NewsItem> {
    private fun hasLayoutStyle(json: JsonElement): Boolean {
        val obj = json.asJsonObject
        return obj.has("list_layout_style") || obj.has("layout")
    }

    /**
     * list_layout_style wins when both keys exist. Example:
     * {"list_layout_style":"ad","layout":"x"} gives "ad".
     */
    private fun layoutStyle(obj: JsonObject): String {
        val result = when {
            obj.has("list_layout_style") -> obj["list_layout_style"].asString
            obj.has("layout") -> obj["layout"].asString
            else -> throw JsonParseException("does not contain layout style")
        }
        return result
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): NewsItem {
        if (!json.isJsonObject) {
            throw JsonParseException("Not a json object.")
        }

        // Guarantees that layoutStyle's throwing branch is not reached from here.
        if (!hasLayoutStyle(json)) {
            throw JsonParseException("Wrong format for NewsItem object, \"list_layout_style\" is mandatory.")
        }

        val layoutStyle = layoutStyle(json.asJsonObject)
        // The match is exact and case-sensitive, so "Ad" deserializes as an article.
        val item: NewsItem =
            if (layoutStyle == "ad") {
                context.deserialize(json, NewsBannerAd::class.java)
            } else {
                context.deserialize<NewsArticle>(json, NewsArticle::class.java)
            }

        return item
    }
}
