/*
 * Describes one article photo, mapped from JSON by Gson field names and passed between Android
 * components as a Parcelable. Besides its URLs and caption it carries two flags: one marks whether
 * the article HTML requires the photo, the other whether it may be scaled to the device
 * dimensions. matchesUrl checks whether an image source string refers to this photo.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleIdentification

data class NewsPhoto(
    @SerializedName("remote_url") val url: String,
    @SerializedName("caption") val caption: String?,
    @SerializedName("local_name") val localName: String?,
    @SerializedName("publisher_remote_url") val publisherUrl: String?,
    @SerializedName("required_by_html") val requiredByHtml: Boolean,
    @SerializedName("analytics_data") val analyticsData: String?,
    @SerializedName("scale_to_device_dimensions") val canScale: Boolean,
) : Parcelable {

    override fun describeContents() = 0

    // Matches either the publisher's own URL or the local file under the article base URL.
    fun matchesUrl(imgSrc: String, identification: NewsArticleIdentification): Boolean {
        // Builds the expected suffix from the publisher's article base URL plus localName; with
        // base B and localName p.jpg, any imgSrc ending in Bp.jpg matches.
        val fileName = Provider.static.newsArticleHttpUrlFactory.articleBaseUrl(identification.publisherId) + localName
        // This is exact string equality, so a null publisherUrl never equals the non-null imgSrc.
        val publisherUrlMatches = publisherUrl == imgSrc
        return publisherUrlMatches || imgSrc.endsWith(fileName)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(caption)
        dest.writeString(localName)
        dest.writeString(publisherUrl)
        // Booleans are written as 1 or 0, and createFromParcel treats any non-zero int as true.
        dest.writeInt(if (requiredByHtml) 1 else 0)
        dest.writeString(analyticsData)
        dest.writeInt(if (canScale) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsPhoto> = object : Parcelable.Creator<NewsPhoto> {
            // Fields must be read in the same order writeToParcel writes them; only url is
            // asserted non-null, and nullable strings come back as null.
            override fun createFromParcel(source: Parcel) = NewsPhoto(
                url = source.readString()!!,
                caption = source.readString(),
                localName = source.readString(),
                publisherUrl = source.readString(),
                requiredByHtml = source.readInt() != 0,
                analyticsData = source.readString(),
                canScale = source.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<NewsPhoto>(size)
        }
    }
}
