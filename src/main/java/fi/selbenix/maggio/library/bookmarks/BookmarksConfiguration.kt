/*
 * Holds the bookmarks endpoint URL read by Gson from key "url", possibly absent.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

data class BookmarksConfiguration(
    @SerializedName("url") val url: String?
)
