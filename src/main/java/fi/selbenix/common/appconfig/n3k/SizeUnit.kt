package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * The unit of a number in the layout spec. PT is the layout's own point, PX a screen pixel and SP
 * a point that follows the user's text size; ValueScaler turns each into points.
 */
enum class SizeUnit {
    @SerializedName("pt")
    PT,

    @SerializedName("px")
    PX,

    @SerializedName("sp")
    SP,
}
