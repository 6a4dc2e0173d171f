package fi.selbenix.maggio.library.news

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer

/**
 * The feed's "section": the section's name, shown as the front's title when the tab has none,
 * and its background colour for the layout engine.
 */
data class NewsFeedSection(
    @SerializedName("name") val name: String? = null,
    @SerializedName("background_color")
    @JsonAdapter(ColorGroupDeserializer::class)
    val backgroundColor: ColorGroup? = null,
)
