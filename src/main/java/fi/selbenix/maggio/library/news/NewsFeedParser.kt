package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.util.Date

/**
 * Parses news feed JSON (an object whose "articles" list holds articles and banner ad slots, and
 * an optional "section") and single articles.
 */
object NewsFeedParser {
    private val gson: Gson by lazy { newGsonBuilder().create() }

    private fun newGsonBuilder(): GsonBuilder = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateParser())
        .registerTypeAdapter(NewsItem::class.java, NewsItemTypeDeserializer())
        .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
        .registerTypeAdapter(object : TypeToken<List<NewsAsset>>() {}.type, NewsAssetListDeserializer())
        .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
        .registerTypeAdapterFactory(RawValuesAdapterFactory)

    /**
     * Throws when the text is no feed object. Items that cannot be read are left out; articles
     * keep their feed position as their original index unless the feed gives one.
     */
    @JvmStatic
    fun parseNewsFeed(json: String): NewsFeed {
        val feed = gson.fromJson(json, NewsFeed::class.java)
            ?: throw IllegalArgumentException("Empty news feed")
        feed.items?.forEachIndexed { index, item ->
            if (item is NewsArticle && item.feedOriginalIndex == null) {
                item.feedOriginalIndex = index
            }
        }
        return feed
    }

    /** A feed with no items, standing for a feed that could not be loaded. */
    @JvmStatic
    @JvmOverloads
    fun emptyFeed(url: String? = null): NewsFeed = NewsFeed(url = url, items = emptyList())

    /** Reads one article document ([NewsArticle] or [NewsArticleFeedArticle]). */
    @JvmStatic
    fun singleArticleGson(): Gson = gson

    /**
     * Gives each [NewsArticle] read, children included, the article's own JSON fields as its
     * raw values (numbers as Double, objects as maps), which the layout spec may read by name.
     */
    private object RawValuesAdapterFactory : TypeAdapterFactory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            if (type.rawType != NewsArticle::class.java) return null
            val delegate = gson.getDelegateAdapter(this, type)
            val elementAdapter = gson.getAdapter(JsonElement::class.java)
            val mapType = object : TypeToken<Map<String, Any?>>() {}
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T) = delegate.write(out, value)

                override fun read(reader: JsonReader): T? {
                    val element = elementAdapter.read(reader)
                    val article = delegate.fromJsonTree(element) as NewsArticle? ?: return null
                    if (element is JsonObject && article.rawValues == null) {
                        val values: Map<String, Any?> = gson.fromJson(element, mapType.type)
                        article.rawValues = values.filterValues { it != null } as Map<String, Any>
                    }
                    return article as T
                }
            }
        }
    }
}
