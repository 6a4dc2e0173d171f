/*
 * NewsArticle is one news-feed article as Gson maps it from JSON, plus the state callers change
 * later: overrides, child articles and raw values. Computed accessors pick an override over the
 * feed value and parse loose strings into enums and colour ints, falling back to a default when
 * parsing fails. The hand-written Parcelable code writes every constructor field in a fixed order,
 * and createFromParcel reads them back in that same order. Nullable collections and objects carry
 * a 0/1 presence int, and nested child articles go through the same code recursively.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.maggio.library.news.model.NewsArticleType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlinx.parcelize.parcelableCreator
import java.net.URL
import java.util.Date
import java.util.UUID

/**
 * The var fields can change after construction. Of these, overriddenPublisherId and
 * overriddenOriginalIndex take precedence over their feed counterparts in publisherId and
 * originalIndex. All of them are constructor properties, so they also count in the data-class
 * equals and hashCode.
 */
data class NewsArticle(
    @SerializedName("publisher_id") val feedPublisherId: String?,
    var overriddenPublisherId: String? = null,
    @SerializedName("date") @JvmField val date: Date? = null,
    @SerializedName("updated_date") val updatedDate: Date? = null,
    @SerializedName("kicker") val kicker: String? = null,
    @SerializedName("section_title") val sectionTitle: String? = null,
    @SerializedName("section_id") private val sectionId: String? = null,
    @SerializedName("list_layout_style") val listLayoutStyle: String? = null,
    @SerializedName("layout") val layout: String? = null,
    @SerializedName("summary") val headlineSummary: String? = null,
    @SerializedName("title") @JvmField val title: String? = null,
    @SerializedName("photos") val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("assets") val assets: List<NewsAsset>? = null,
    @SerializedName("list_group_title") val listGroupTitle: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("status_label_color") val statusLabelColorString: String? = null,
    @SerializedName("byline") val byline: String? = null,
    @SerializedName("metered_paywall") val meteredPaywallAccess: String? = null,
    @SerializedName("swipe_disabled") val swipeDisabled: Boolean = false,
    @SerializedName("background_color") val backgroundColorString: String? = null,
    @SerializedName("parent") val parent: String? = null,
    @SerializedName("list_image_url") val listImageUrl: String? = null,
    @SerializedName("use_raw_list_image_url") val useRawListImageUrl: Boolean? = null,
    @SerializedName("thumbnail_crop") val thumbnailCrop: NewsThumbnailCrop? = null,
    @SerializedName("image_width") val imageWidth: Int = 0,
    @SerializedName("image_height") val imageHeight: Int = 0,
    @SerializedName("image_crop") val imageCrop: fi.selbenix.maggio.library.news.NewsImageCrop? = null,
    @SerializedName("collection_header_icon_asset") private val _collectionIconAsset: String? = null,
    @SerializedName("collection_header_title") val collectionTitle: String? = null,
    @SerializedName("collection_header_subtitle") private val _collectionSubtitle: String? = null,
    @SerializedName("children") var children: MutableList<NewsArticle>? = null,
    @SerializedName("impression_beacons") val impressionBeacons: List<URL>? = null,
    @SerializedName("external_browser_url") val externalBrowserUrl: URL? = null,
    @SerializedName("offline_enabled") val offlineEnabled: Boolean = false,
    @SerializedName("original_index") var feedOriginalIndex: Int? = null,
    var overriddenOriginalIndex: Int? = null,
    var sourceFeedUrl: String? = null,
    @SerializedName("image_metadata") val imageMetadata: ArticleImageMetadata? = null,
    var rawValues: Map<String, Any>? = null,
): NewsItem, Parcelable {

    override val itemType: NewsItem.NewsItemType get() = NewsItem.NewsItemType.ARTICLE

    // The override wins over the feed value. If both are null, the RAssert check runs, then a
    // random UUID is made and stored in overriddenPublisherId, so later reads return the same id
    // and it survives parcelling. That first read also changes this instance's equals and
    // hashCode.
    val publisherId: String get() {
        val not_null = overriddenPublisherId ?: feedPublisherId
        RAssert.INSTANCE.assert_(not_null != null)
        return not_null ?: UUID.randomUUID().toString().also {
            // Remember for subsequent access
            overriddenPublisherId = it
        }
    }

    // The icon and, below, the subtitle are only exposed while collectionTitle is set, even if the
    // feed sent them. The raw backing values are still parcelled unchanged.
    val collectionIconAsset: String? get() { return if (collectionTitle == null) null else _collectionIconAsset }

    val collectionSubtitle: String? get() { return if (collectionTitle == null) null else _collectionSubtitle }

    // list_layout_style takes priority over layout. For example, listLayoutStyle "compact" with
    // layout "large" gives "compact", and null with "large" gives "large".
    val layoutStyle: String? get() {
        listLayoutStyle?.let { return it }
        layout?.let { return it }
        return null
    }

    // The override beats the feed index. When neither is present, the RAssert check runs and 0 is
    // returned, so callers can't tell a missing index from a real first position.
    val originalIndex: Int
        get() {
            val index = overriddenOriginalIndex ?: feedOriginalIndex
            RAssert.INSTANCE.assert_(index != null)
            return index ?: 0
        }

    // The raw type is upper-cased and matched against enum constant names, so "feature" maps to
    // FEATURE. A null type gives NORMAL without logging. An unknown name makes enumValueOf throw,
    // which is logged and also gives NORMAL.
    fun getType(): NewsArticleType {
        return try {
            type?.let { enumValueOf<NewsArticleType>(it.uppercase()) } ?: NewsArticleType.NORMAL
        } catch (e: Exception) {
            Log.error("Unsupported article type  " + type)
            NewsArticleType.NORMAL
        }
    }

    // The feed value is hex without the leading '#', so "FF0000" becomes "#FF0000", an opaque red
    // int. A null string becomes "#null", which parseColor rejects, so the result is 0 (fully
    // transparent), as for any other bad value.
    fun backgroundColor(): Int {
        return try {
            Color.parseColor("#" + backgroundColorString)
        } catch (e: Exception) {
            0
        }
    }

    // This follows the same '#'-prefix parsing as backgroundColor: a missing or unparsable
    // statusLabelColorString yields 0.
    fun statusLabelColor(): Int {
        return try {
            Color.parseColor("#" + statusLabelColorString)
        } catch (e: Exception) {
            0
        }
    }

    // Creates the children list on the first append; later appends add to it. The argument is
    // stored by reference, not copied.
    fun appendChild(section: NewsArticle) {
        children?.let { splits ->
            splits.add(section)
        } ?: run {
            children = mutableListOf(section)
        }
    }

    // A FEATURE article always renders as FEATURED, whatever its layout strings say. Otherwise a
    // present style is upper-cased and matched by name. A present but unknown style gives
    // UNRECOGNIZED, and NONE is returned only when both layout fields are null.
    fun getListLayoutStyleType(): NewsListCellLayoutStyle {
        if (getType() == NewsArticleType.FEATURE) {
            return NewsListCellLayoutStyle.FEATURED
        }

        layoutStyle?.let { style ->
            return try {
                enumValueOf<NewsListCellLayoutStyle>(style.uppercase())
            } catch (e: Exception) {
                NewsListCellLayoutStyle.UNRECOGNIZED
            }
        }
        return NewsListCellLayoutStyle.NONE
    }

    // Matching is exact and case-sensitive. A missing value means METERED, while "FREE" or any
    // other unknown string logs a warning and also falls back to METERED.
    fun getMeteredPaywallAccess(): MeteredPaywallAccess {
        return when (meteredPaywallAccess) {
            null, "metered" -> MeteredPaywallAccess.METERED
            "no_access" -> MeteredPaywallAccess.NO_ACCESS
            "free" -> MeteredPaywallAccess.FREE
            else -> {
                Log.warn("Unknown metered paywall access type, defaulting to metered: $meteredPaywallAccess")
                MeteredPaywallAccess.METERED
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // The write order here is the wire format: any change must be mirrored in createFromParcel at
    // the same position. Strings and Serializables handle null themselves, while lists, nullable
    // primitives and nested Parcelables get a leading 0/1 presence int.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.feedPublisherId)
        parcel.writeString(this.overriddenPublisherId)
        parcel.writeSerializable(this.date)
        parcel.writeSerializable(this.updatedDate)
        parcel.writeString(this.kicker)
        parcel.writeString(this.sectionTitle)
        parcel.writeString(this.sectionId)
        parcel.writeString(this.listLayoutStyle)
        parcel.writeString(this.layout)
        parcel.writeString(this.headlineSummary)
        parcel.writeString(this.title)
        // Galleries nest two levels deep. For example, [[p1, p2], [p3]] writes 1, 2, then 2, p1,
        // p2, then 1, p3.
        if (this.photoGalleries == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.photoGalleries.size)
            for (photoGallery in photoGalleries) {
                parcel.writeInt(photoGallery.size)
                for (photo in photoGallery) {
                    photo.writeToParcel(parcel, flags)
                }
            }
        }
        if (this.assets == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.assets.size)
            for (asset in assets) {
                asset.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(this.listGroupTitle)
        parcel.writeString(this.type)
        parcel.writeString(this.statusLabel)
        parcel.writeString(this.statusLabelColorString)
        parcel.writeString(this.byline)
        parcel.writeString(this.meteredPaywallAccess)
        // Booleans travel as ints, 1 for true and 0 for false.
        parcel.writeInt(if (this.swipeDisabled) 1 else 0)
        parcel.writeString(this.backgroundColorString)
        parcel.writeString(this.parent)
        parcel.writeString(this.listImageUrl)
        // A nullable Boolean needs two ints: presence first, then the value. So null writes 0, and
        // false writes 1, 0.
        if (this.useRawListImageUrl == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (this.useRawListImageUrl) 1 else 0)
        }
        if (this.thumbnailCrop == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            thumbnailCrop.writeToParcel(parcel, flags)
        }
        parcel.writeInt(this.imageWidth)
        parcel.writeInt(this.imageHeight)
        if (this.imageCrop == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The enum is stored by constant name, and the reader rebuilds it with valueOf, so
            // names must match on both sides.
            parcel.writeString(this.imageCrop.name)
        }
        // The backing fields are written, not the collectionTitle-gated getters, so the hidden
        // values survive a round trip.
        parcel.writeString(this._collectionIconAsset)
        parcel.writeString(this.collectionTitle)
        parcel.writeString(this._collectionSubtitle)
        // Each child is written with the full writeToParcel, so an article tree is flattened
        // depth-first into the parcel.
        if (this.children == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.children?.size ?: 0)
            children?.let { childrenForArticle: List<NewsArticle> ->
                for (newsArticle in childrenForArticle) {
                    newsArticle.writeToParcel(parcel, flags)
                }
            }
        }
        if (this.impressionBeacons == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.impressionBeacons.size)
            for (url in impressionBeacons) {
                parcel.writeSerializable(url)
            }
        }
        parcel.writeSerializable(this.externalBrowserUrl)
        parcel.writeInt(if (this.offlineEnabled) 1 else 0)
        // Copied to a local because the property is a var and cannot be smart-cast to non-null.
        val feedOriginalIndex = this.feedOriginalIndex
        if (feedOriginalIndex == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(feedOriginalIndex)
        }
        val overriddenOriginalIndex = this.overriddenOriginalIndex
        if (overriddenOriginalIndex == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(overriddenOriginalIndex)
        }
        parcel.writeString(this.sourceFeedUrl)
        if (this.imageMetadata == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            imageMetadata.writeToParcel(parcel, flags)
        }
        // writeValue only accepts types Parcel knows how to marshal; any other value in rawValues
        // makes it throw at write time.
        if (this.rawValues == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(this.rawValues?.size ?: 0)
            rawValues?.let { rawValuesForArticle: Map<String, Any> ->
                for ((key, value) in rawValuesForArticle) {
                    parcel.writeString(key)
                    parcel.writeValue(value)
                }
            }
        }
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable reading
    // looks up.
    companion object CREATOR : Parcelable.Creator<NewsArticle> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): NewsArticle {
            // Reads must follow exactly the field order and presence flags of writeToParcel; one
            // extra or missing read shifts every later field.
            val feedPublisherId = parcel.readString()
            val overriddenPublisherId = parcel.readString()
            val date = parcel.readSerializable() as Date?
            val updatedDate = parcel.readSerializable() as Date?
            val kicker = parcel.readString()
            val sectionTitle = parcel.readString()
            val sectionId = parcel.readString()
            val listLayoutStyle = parcel.readString()
            val layout = parcel.readString()
            val headlineSummary = parcel.readString()
            val title = parcel.readString()
            // Reads the presence flag, then the outer count, then one count per gallery, mirroring
            // the nested write.
            val photoGalleries = if (parcel.readInt() == 0) null else java.util.ArrayList<java.util.ArrayList<NewsPhoto>>().apply {
                repeat(parcel.readInt()) {
                    add(java.util.ArrayList<NewsPhoto>().apply {
                        repeat(parcel.readInt()) {
                            add(NewsPhoto.CREATOR.createFromParcel(parcel))
                        }
                    })
                }
            }
            val assets = if (parcel.readInt() == 0) null else java.util.ArrayList<NewsAsset>().apply {
                repeat(parcel.readInt()) {
                    add(NewsAsset.CREATOR.createFromParcel(parcel))
                }
            }
            val listGroupTitle = parcel.readString()
            val type = parcel.readString()
            val statusLabel = parcel.readString()
            val statusLabelColorString = parcel.readString()
            val byline = parcel.readString()
            val meteredPaywallAccess = parcel.readString()
            val swipeDisabled = parcel.readInt() != 0
            val backgroundColorString = parcel.readString()
            val parent = parcel.readString()
            val listImageUrl = parcel.readString()
            // Mirrors the two-int encoding: 0 means null, otherwise the following int gives the
            // value.
            val useRawListImageUrl = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            val thumbnailCrop = if (parcel.readInt() == 0) null else NewsThumbnailCrop.CREATOR.createFromParcel(parcel)
            val imageWidth = parcel.readInt()
            val imageHeight = parcel.readInt()
            // The non-null assertion relies on the writer always following a 1 flag with the
            // constant name.
            val imageCrop = if (parcel.readInt() == 0) null else fi.selbenix.maggio.library.news.NewsImageCrop.valueOf(parcel.readString()!!)
            val _collectionIconAsset = parcel.readString()
            val collectionTitle = parcel.readString()
            val _collectionSubtitle = parcel.readString()
            val children = if (parcel.readInt() == 0) null else java.util.ArrayList<NewsArticle>().apply {
                repeat(parcel.readInt()) {
                    // Recurses through this same companion, rebuilding child subtrees in the order
                    // they were written.
                    add(NewsArticle.createFromParcel(parcel))
                }
            }
            val impressionBeacons = if (parcel.readInt() == 0) null else java.util.ArrayList<URL>().apply {
                repeat(parcel.readInt()) {
                    add(parcel.readSerializable() as URL)
                }
            }
            val externalBrowserUrl = parcel.readSerializable() as URL?
            val offlineEnabled = parcel.readInt() != 0
            val feedOriginalIndex = if (parcel.readInt() == 0) null else parcel.readInt()
            val overriddenOriginalIndex = if (parcel.readInt() == 0) null else parcel.readInt()
            val sourceFeedUrl = parcel.readString()
            // Here parcelableCreator from kotlinx.parcelize looks up ArticleImageMetadata's
            // CREATOR, unlike the direct CREATOR references used above.
            val imageMetadata = if (parcel.readInt() == 0) null else parcelableCreator<ArticleImageMetadata>().createFromParcel(parcel)
            // A LinkedHashMap keeps the written entry order. Keys are typed nullable because
            // readString can return null, and the map is cast to Map<String, Any>? unchecked when
            // passed to the constructor.
            val rawValues = if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                java.util.LinkedHashMap<String?, Any?>(size).apply {
                    repeat(size) {
                        // NewsArticle's class loader is passed so that Parcelable values stored in
                        // rawValues can be re-created.
                        put(parcel.readString(), parcel.readValue(NewsArticle::class.java.classLoader))
                    }
                }
            }
            return NewsArticle(feedPublisherId, overriddenPublisherId, date, updatedDate, kicker, sectionTitle, sectionId, listLayoutStyle,
                layout, headlineSummary, title, photoGalleries, assets, listGroupTitle, type, statusLabel, statusLabelColorString,
                byline, meteredPaywallAccess, swipeDisabled, backgroundColorString, parent, listImageUrl, useRawListImageUrl,
                thumbnailCrop, imageWidth, imageHeight, imageCrop, _collectionIconAsset, collectionTitle, _collectionSubtitle,
                children, impressionBeacons, externalBrowserUrl, offlineEnabled, feedOriginalIndex, overriddenOriginalIndex,
                sourceFeedUrl, imageMetadata, rawValues as Map<String, Any>?)
        }
        override fun newArray(size: Int): Array<NewsArticle?> {
            return arrayOfNulls(size)
        }
    }

    // toString lower-cases the constant name, so METERED, NO_ACCESS and FREE print as "metered",
    // "no_access" and "free", the same strings getMeteredPaywallAccess accepts.
    enum class MeteredPaywallAccess {
        METERED,
        NO_ACCESS,
        FREE;

        override fun toString(): String { return name.lowercase() }
    }
}
