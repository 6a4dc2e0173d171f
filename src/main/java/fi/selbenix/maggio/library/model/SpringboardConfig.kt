package fi.selbenix.maggio.library.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A springboard tab: the editorial products it shows, in this order. */
@Parcelize
data class SpringboardConfig(
    @SerializedName("product_tags") val productTags: List<String>,
) : Parcelable
