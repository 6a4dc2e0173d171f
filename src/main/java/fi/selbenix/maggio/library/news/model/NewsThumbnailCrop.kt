/*
 * Holds the centre point used when cropping a news thumbnail, mapped from JSON by Gson field names
 * and passed between Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsThumbnailCrop(
    @SerializedName("center_x") val centerX: Float,
    @SerializedName("center_y") val centerY: Float,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(centerX)
        dest.writeFloat(centerY)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsThumbnailCrop> = object : Parcelable.Creator<NewsThumbnailCrop> {
            // Reads centerX before centerY, matching the write order; swapping them would mirror
            // the crop centre across the diagonal.
            override fun createFromParcel(source: Parcel) = NewsThumbnailCrop(
                centerX = source.readFloat(),
                centerY = source.readFloat(),
            )

            override fun newArray(size: Int) = arrayOfNulls<NewsThumbnailCrop>(size)
        }
    }
}
