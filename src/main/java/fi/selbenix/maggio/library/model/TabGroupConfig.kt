package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by their serialized names, so tabs, booksTabs and every optional asset
 * stay null when their keys are missing from the JSON.
 */
data class TabGroupConfig(
    @SerializedName("name") val name: String,
    @SerializedName("icon") val icon: String,
    @SerializedName("tabs") val tabs: ArrayList<String>? = null,
    @SerializedName("search_base_url") val searchBaseUrl: String? = null,
    @SerializedName("feed_selection_no_feeds_html_asset") val feedSelectionNoFeedsHTMLAsset: String? = null,
    @SerializedName("feed_selection_editor_html_asset") val feedSelectionEditorHTMLAsset: String? = null,
    @SerializedName("feed_merge_function_asset") val feedMergeFunctionAsset: String? = null,
    @SerializedName("feed_merge_function_feed_identifier") val feedMergeFunctionFeedIdentifier: String? = null,
    @SerializedName("search_feed_identifier") val searchFeedId: String? = null,
    @SerializedName("type") private val _type: String? = null,
    @SerializedName("books_tabs") val booksTabs: List<String>? = null,
) {

    /**
     * The group type is derived from which fields are set: an editor asset means an editable
     * feed, a search base url means search, and the raw "books" type means books.
     */
    val type: Type
        get() = if (feedSelectionEditorHTMLAsset != null) Type.EDITABLE_FEED
        else if (searchBaseUrl != null) Type.SEARCH
        else if (_type == "books") Type.BOOKS
        else Type.GROUP

    /**
     * A group with no tabs list contains no tab id, so this returns false rather than failing.
     */
    fun hasTabId(tabId: String): Boolean {
        return this.tabs?.contains(tabId) ?: false
    }

    /**
     * GROUP is the fallback whenever no other rule matches, including any unrecognised raw type
     * string.
     */
    enum class Type {
        GROUP,
        EDITABLE_FEED,
        SEARCH,
        BOOKS,
    }

}

/** The id of an app without tab groups: its one group of tabs. */
private const val LIBRARY_GROUP_ID = "_richie_library_"

/** This tab group name, or the one group's id when there is none. */
fun String?.groupIdOrDefault(): String = this ?: LIBRARY_GROUP_ID
