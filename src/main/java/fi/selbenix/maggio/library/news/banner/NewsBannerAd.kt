/*
 * Describes one ad slot in a news feed, read by Gson from the ad_provider, ad_data, id and
 * static_height keys, with ad_data passed through RawJsonAdapter; it always reports its item type
 * as AD.
 */
package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.util.UUID

data class NewsBannerAd(

    // ** Fields

    @SerializedName("ad_provider")
    val adProvider: String,

    @SerializedName("ad_data")
    @JsonAdapter(RawJsonAdapter::class)
    val adData: String?,

    @SerializedName("id")
    val id: UUID,

    @SerializedName("static_height")
    val staticHeight: Double?,

) : NewsItem
{

    // ** Methods

    override val itemType: NewsItem.NewsItemType
        get() = NewsItem.NewsItemType.AD
}
