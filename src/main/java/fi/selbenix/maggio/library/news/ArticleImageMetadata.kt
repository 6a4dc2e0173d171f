/*
 * Parcelable image metadata read through Gson, where the JSON keys centerPoint and imageSize fill
 * the center and size properties.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class ArticleImageMetadata(
    @SerializedName("blurHash")
    val blurHash: String,
    @SerializedName("centerPoint")
    val center: Center,
    @SerializedName("imageSize")
    val size: Size
) : Parcelable
