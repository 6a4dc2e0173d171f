package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

/**
 * The app config's "bookshelf_list": the list API's base URL and the list ids by purpose (the
 * saved articles use "saved-articles").
 */
data class BookshelfListConfig(
    @SerializedName("base_url") val baseUrl: String?,
    @SerializedName("list_ids") val listIds: Map<String, String>?,
)
