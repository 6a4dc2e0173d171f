/*
 * Holds one news-feed article that Gson fills from JSON through the `SerializedName` keys, with
 * `analytics_data` kept as raw JSON text by `RawJsonAdapter`. The article also implements
 * `Parcelable` so Android can pass it between components. `writeToParcel` and
 * `Creator.createFromParcel` must handle fields in exactly the same order, and each nullable list,
 * map or `Boolean` starts with a 0/1 presence flag. The HTML body is stored as bytes and decoded
 * only when it is read. The UUID is parsed from `id` on demand, and that cached value travels
 * through the parcel.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.nio.charset.StandardCharsets
import java.util.UUID

public data class NewsArticleFeedArticle public constructor(
    @SerializedName("id")
    public val id: String,

    @SerializedName("publisher_id")
    public val publisherId: String,

    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter::class)
    public val analyticsData: String? = null,

    @SerializedName("layout")
    public val layout: String? = null,

    @JvmField
    @SerializedName("title")
    public val title: String? = null,

    @SerializedName("content_external_url")
    public var contentExternalUrl: String? = null,

    @SerializedName("content_html_document")
    private val _contentHtmlDocument: ByteArray? = null,

    @SerializedName("photos")
    public val photoGalleries: List<List<NewsPhoto>>? = null,

    @SerializedName("assets")
    public val assets: List<NewsAsset>? = null,

    @SerializedName("type")
    public val type: String? = null,

    @SerializedName("share_link_url")
    public val shareLinkUrl: String? = null,

    @SerializedName("access_entitlements")
    public val accessEntitlements: List<String>? = null,

    @SerializedName("metered")
    public val metered: Boolean? = null,

    @SerializedName("prefers_overlay_paywall")
    public val prefersOverlayPaywall: Boolean = false,

    public var rawValues: Map<String, Any?>? = null,

    private var _uuid: UUID? = null
) : NewsItem, Parcelable {

    override val itemType: NewsItem.NewsItemType
        get() = NewsItem.NewsItemType.ARTICLE

    /**
     * Decodes the stored bytes as UTF-8 on every access, so each call builds a new `String`. It
     * returns null when no document was supplied.
     */
    public val contentHTMLDocument: String?
        get() {
            val contentHTMLDocument = _contentHtmlDocument
            return if (contentHTMLDocument != null) String(contentHTMLDocument, StandardCharsets.UTF_8) else null
        }

    /**
     * Returns true only for a non-null, non-empty URL. For example, both null and "" give false,
     * so an empty URL does not switch loading to the external source.
     */
    public fun shouldBeLoadedFromExternalUrl(): Boolean {
        return !TextUtils.isEmpty(contentExternalUrl)
    }

    // Parses the id as a UUID on first use and caches the result.
    public fun uuid(): UUID {
        val uuid = _uuid
        if (uuid != null) {
            return uuid
        }
        // `UUID.fromString` throws `IllegalArgumentException` for an id not in UUID form. Because
        // `_uuid` stays null in that case, the next call parses again.
        val parsedUuid = UUID.fromString(id)
        _uuid = parsedUuid
        return parsedUuid
    }

    override fun describeContents(): Int = 0

    /**
     * The sequence of writes is the parcel format. `createFromParcel` reads the same sequence, so
     * a field added here must be read at the same position there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(publisherId)
        dest.writeString(analyticsData)
        dest.writeString(layout)
        dest.writeString(title)
        dest.writeString(contentExternalUrl)
        dest.writeByteArray(_contentHtmlDocument)
        val photoGalleries = this.photoGalleries
        // A null list is written as a single 0. Otherwise the flag 1 is followed by the gallery
        // count, then each gallery's size and photos. For example, `[[a,b],[c]]` writes 1, 2, 2,
        // a, b, 1, c.
        if (photoGalleries == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(photoGalleries.size)
            photoGalleries.forEach { photoGallery ->
                dest.writeInt(photoGallery.size)
                photoGallery.forEach { it.writeToParcel(dest, flags) }
            }
        }
        val assets = this.assets
        if (assets == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(assets.size)
            assets.forEach { it.writeToParcel(dest, flags) }
        }
        dest.writeString(type)
        dest.writeString(shareLinkUrl)
        dest.writeStringList(accessEntitlements)
        // A nullable `Boolean` takes a flag and an optional value. Null is written as 0, and
        // otherwise 1 is followed by 1 or 0, which keeps null, true and false distinct.
        val metered = this.metered
        if (metered == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (metered) 1 else 0)
        }
        dest.writeInt(if (prefersOverlayPaywall) 1 else 0)
        val rawValues = this.rawValues
        if (rawValues == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(rawValues.size)
            rawValues.forEach { (key, value) ->
                dest.writeString(key)
                // Each value must be a type that `Parcel.writeValue` accepts, or the write fails
                // at runtime.
                dest.writeValue(value)
            }
        }
        // Stays null unless `uuid()` was called before parceling. In that case the receiving copy
        // parses `id` again on first use.
        dest.writeSerializable(_uuid)
    }

    public class Creator : Parcelable.Creator<NewsArticleFeedArticle> {

        override fun createFromParcel(source: Parcel): NewsArticleFeedArticle {
            // Kotlin evaluates named arguments in the order they appear at the call site. That is
            // why this argument list must keep the same order as the writes.
            return NewsArticleFeedArticle(
                id = source.readString()!!,
                publisherId = source.readString()!!,
                analyticsData = source.readString(),
                layout = source.readString(),
                title = source.readString(),
                contentExternalUrl = source.readString(),
                _contentHtmlDocument = source.createByteArray(),
                photoGalleries =
                    if (source.readInt() == 0) {
                        null
                    } else {
                        val galleryCount = source.readInt()
                        buildList(galleryCount) {
                            repeat(galleryCount) {
                                val photoCount = source.readInt()
                                add(buildList(photoCount) {
                                    repeat(photoCount) { add(NewsPhoto.CREATOR.createFromParcel(source)) }
                                })
                            }
                        }
                    },
                assets =
                    if (source.readInt() == 0) {
                        null
                    } else {
                        val assetCount = source.readInt()
                        buildList(assetCount) {
                            repeat(assetCount) { add(NewsAsset.CREATOR.createFromParcel(source)) }
                        }
                    },
                type = source.readString(),
                shareLinkUrl = source.readString(),
                accessEntitlements = source.createStringArrayList(),
                metered = if (source.readInt() == 0) null else source.readInt() != 0,
                prefersOverlayPaywall = source.readInt() != 0,
                rawValues =
                    if (source.readInt() == 0) {
                        null
                    } else {
                        val valueCount = source.readInt()
                        buildMap(valueCount) {
                            repeat(valueCount) {
                                put(
                                    source.readString()!!,
                                    source.readValue(NewsArticleFeedArticle::class.java.classLoader)
                                )
                            }
                        }
                    },
                _uuid = source.readSerializable() as UUID?
            )
        }

        /**
         * Called by `Parcel` when it needs a typed array of this class. The slots stay null until
         * they are filled.
         */
        override fun newArray(size: Int): Array<NewsArticleFeedArticle?> {
            return arrayOfNulls(size)
        }
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<NewsArticleFeedArticle> = Creator()
    }
}
