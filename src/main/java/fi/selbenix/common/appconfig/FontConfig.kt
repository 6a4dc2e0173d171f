package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

/**
 * Font name and size.
 */
data class FontConfig(
    @SerializedName("name")
    val name: String,

    @SerializedName("size")
    val size: Float,
)
