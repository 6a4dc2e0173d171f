/*
 * Holds one downloadable article asset, pairing its remote URL with a local file name, mapped from
 * JSON by Gson field names and passed between Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsAsset(
    @SerializedName("remote_url") val url: String,
    @SerializedName("local_name") val localName: String,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(localName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsAsset> = object : Parcelable.Creator<NewsAsset> {
            // Reads the two strings in the order writeToParcel wrote them; the non-null assertions
            // throw if either string was written as null.
            override fun createFromParcel(source: Parcel) =
                NewsAsset(
                    url = source.readString()!!,
                    localName = source.readString()!!,
                )

            override fun newArray(size: Int) = arrayOfNulls<NewsAsset>(size)
        }
    }
}
