package fi.selbenix.maggio.library.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.util.RawJsonAdapter

/**
 * One entry of the app config's "tabs_configuration", filled by Gson. What the tab shows follows
 * from which fields are set: editions product tags, a news feed, web content or a springboard.
 */
class TabConfiguration {
    @SerializedName("identifier")
    var identifier: String? = null

    /** The reserved names "_bookmarks_", "_downloads_" and "_settings_" mark the special tabs. */
    @SerializedName("name")
    var name: String? = null

    @SerializedName("title")
    var title: String? = null

    /** The tab bar group: 0 centre, 1 left, 2 right. */
    @SerializedName("pinning")
    var pinning: Int? = null

    @JvmField
    @SerializedName("product_tag")
    var productTag: String? = null

    @SerializedName("product_tags")
    var productTags: Array<String>? = null

    @JvmField
    @SerializedName("main_product_tags")
    var mainProductTags: Array<String>? = null

    @SerializedName("secondary_product_tags")
    var secondaryProductTags: Array<String>? = null

    @SerializedName("publish_date_additional_secondary_product_tags")
    var publishDateAdditionalSecondaryProductTags: Array<String>? = null

    @SerializedName("publish_date_timezone")
    var publishDateTimezone: String? = null

    /** The push topic that goes with this feed: picking the feed in the local news editor enables it. */
    @SerializedName("related_push_topic_id")
    var relatedPushTopicId: String? = null

    @SerializedName("springboard")

    var springboardConfig: SpringboardConfig? = null

    @JvmField
    @SerializedName("news_feed_config")
    var newsFeedConfig: NewsFeedClientConfiguration? = null

    /** Set by AppConfigParser from the entry's "url_content" keys. */
    @Transient
    var urlContent: UrlContent? = null

    /** The raw JSON object of the section's analytics data. */
    @JsonAdapter(RawJsonAdapter::class)
    @SerializedName("analytics_data")
    var analyticsData: String? = null

    val isNewsTab: Boolean
        get() = newsFeedConfig != null && name != null
}
