/*
 * Describes a tappable area on a page, made of its rectangle, its target URL and the ID of the
 * page it belongs to. It can be parceled in the order rect, url, pageId, or built from a
 * ContentDataLink with fromLegacyLink.
 */
package fi.selbenix.editions.reader.editions

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.editions.reader.model.ContentDataLink
import java.net.URL

data class EditionsLink(
    val rect: RectF,
    val url: URL,
    val pageId: String,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(collector: Parcel, flags: Int) {
        collector.writeParcelable(rect, flags)
        // URL is Serializable, so it is written with writeSerializable and cast back to URL on
        // read.
        collector.writeSerializable(url)
        collector.writeString(pageId)
    }

    companion object {

        @JvmField val CREATOR = object : Parcelable.Creator<EditionsLink> {
            override fun createFromParcel(source: Parcel): EditionsLink {
                return EditionsLink(
                    rect = source.readParcelable<RectF>(EditionsLink::class.java.classLoader)!!,
                    url = source.readSerializable() as URL,
                    pageId = source.readString()!!,
                )
            }

            @Suppress("ArrayInDataClass")
            override fun newArray(size: Int): Array<EditionsLink?> = arrayOfNulls(size)
        }

        /**
         * Takes the page ID as a separate argument and copies area and url from the
         * ContentDataLink into rect and url.
         */
        fun fromLegacyLink(pageId: String, link: ContentDataLink) : EditionsLink {
            return EditionsLink(
                rect = link.area,
                url = link.url,
                pageId = pageId,
            )
        }
    }
}
