/*
 * Holds a function asset name, an optional timeout and a list of URLs, with JSON keys bound by
 * Gson's SerializedName, and passes them between components as a Parcel. A missing timeout falls
 * back to 5 through the timeout getter. Each Parcel stores the string, a presence flag with the
 * optional int, then a count and each URL.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.net.URL

data class NewsFeedMergeConfiguration(
    @SerializedName("function_asset") val functionAsset: String,
    @SerializedName("timeout") val _timeout: Int?,
    @SerializedName("urls") val urls: List<URL>,
) : Parcelable {
    /**
     * A null _timeout, such as when the JSON lacks the key, yields 5; a stored 10 yields 10.
     */
    val timeout: Int
        get() = _timeout ?: 5

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(functionAsset)
        // Presence marker, followed by the value when present
        if (_timeout == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(_timeout)
        }
        writeInt(urls.size)
        urls.forEach { writeSerializable(it) }
    }

    companion object CREATOR : Parcelable.Creator<NewsFeedMergeConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsFeedMergeConfiguration = with(parcel) {
            val functionAsset = readString()!!
            // The flag is read first, and the value is read only when it is nonzero, which keeps
            // later reads aligned with what writeToParcel emitted.
            val timeout = if (readInt() == 0) null else readInt()
            val urlListSize = readInt()
            // Reads exactly urlListSize entries; a deserialized object that is not a URL makes the
            // cast throw ClassCastException.
            val urls = MutableList(urlListSize) { readSerializable() as URL }

            NewsFeedMergeConfiguration(functionAsset, timeout, urls)
        }

        override fun newArray(size: Int): Array<NewsFeedMergeConfiguration?> = arrayOfNulls(size)
    }
}
