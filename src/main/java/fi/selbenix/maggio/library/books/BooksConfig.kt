/*
 * Describes a books configuration read from JSON by Gson, with each property bound to a JSON key
 * through SerializedName. Nested Fonts and DetailView objects hold font names and detail-screen
 * settings. Color values pass through the custom adapters named in JsonAdapter.
 */
package fi.selbenix.maggio.library.books

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer
import fi.selbenix.maggio.library.io.ColorIntDeserializer

/**
 * Only appIdentifier is declared non-nullable. ColorIntDeserializer reads tint and separator
 * colors into a single Int, while ColorGroupDeserializer reads the five ColorGroup colors. The
 * fonts property comes from the "font_accessor" key and detailView from "details".
 */
data class BooksConfig(
    @SerializedName("app_identifier") val appIdentifier: String,
    @SerializedName("tint_color")
    @JsonAdapter(ColorIntDeserializer::class)
    val tintColor: Int?,
    @SerializedName("separator_color")
    @JsonAdapter(ColorIntDeserializer::class)
    val separatorColor: Int?,
    @SerializedName("background_color")
    @JsonAdapter(ColorGroupDeserializer::class)
    val backgroundColor: ColorGroup?,
    @SerializedName("foreground_color")
    @JsonAdapter(ColorGroupDeserializer::class)
    val foregroundColor: ColorGroup?,
    @SerializedName("secondary_foreground_color")
    @JsonAdapter(ColorGroupDeserializer::class)
    val secondaryForegroundColor: ColorGroup?,
    @SerializedName("light_gray_color")
    @JsonAdapter(ColorGroupDeserializer::class)
    val lightGrayColor: ColorGroup?,
    @SerializedName("dark_gray_color")
    @JsonAdapter(ColorGroupDeserializer::class)
    val darkGrayColor: ColorGroup?,
    @SerializedName("font_accessor")
    val fonts: Fonts?,
    @SerializedName("details")
    val detailView: DetailView?
) {
    /**
     * These keys are camelCase and match the property names, unlike the snake_case keys of the
     * outer class; each value is a font name string or null.
     */
    data class Fonts(
        @SerializedName("lightTitle") val lightTitle: String?,
        @SerializedName("title") val title: String?,
        @SerializedName("mediumTitle") val mediumTitle: String?,
        @SerializedName("semiboldTitle") val semiboldTitle: String?,
        @SerializedName("boldTitle") val boldTitle: String?,
        @SerializedName("lightBody") val lightBody: String?,
        @SerializedName("body") val body: String?,
        @SerializedName("boldBody") val boldBody: String?,
        @SerializedName("italicBody") val italicBody: String?,
        @SerializedName("secondary") val secondary: String?,
        @SerializedName("secondaryBold") val secondaryBold: String?,
        @SerializedName("time") val time: String?,
        @SerializedName("boldTime") val boldTime: String?
    )

    /**
     * Keys return to snake_case; all three values are nullable, and cover width and height are
     * read independently of each other.
     */
    data class DetailView(
        @SerializedName("show_blurred_background") val showBlurredBackground: Boolean?,
        @SerializedName("default_cover_width") val defaultCoverWidth: Int?,
        @SerializedName("default_cover_height") val defaultCoverHeight: Int?
    )
}
