package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * The side of the column grid an item floats to; the JSON spells it in lowercase.
 */
enum class FloatSide {
    @SerializedName("left")
    LEFT,

    @SerializedName("right")
    RIGHT,
}
