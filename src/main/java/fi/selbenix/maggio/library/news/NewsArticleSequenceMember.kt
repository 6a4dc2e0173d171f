package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/*
 * Data class holding the publisher id, top section name and ad slot name of an item inside the NewsArticleSequence.
 */
data class NewsArticleSequenceMember(
    @SerializedName("publisher_id")
    val publisherId: String?,
    @SerializedName("top_section_name")
    val topSectionName: String?,
    @SerializedName("ad_slot_name")
    val adSlotName: String?,
)
