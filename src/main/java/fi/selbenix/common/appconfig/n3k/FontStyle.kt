package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * The style a font file provides; the JSON spells it in lowercase.
 */
enum class FontStyle {
    @SerializedName("normal")
    NORMAL,

    @SerializedName("italic")
    ITALIC,
}
