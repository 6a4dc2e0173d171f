package fi.selbenix.maggio.library.news

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The focus point of an image, as fractions of its width and height (0.0 to 1.0), from the
 * image metadata's "centerPoint".
 */
@Parcelize
data class Center(
    @SerializedName("x")
    val x: Double,
    @SerializedName("y")
    val y: Double,
) : Parcelable
