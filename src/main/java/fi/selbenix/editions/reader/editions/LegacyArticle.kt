/*
 * Holds an article's display text, the ids of the pages it spans and its page number label, and
 * writes them into an Android Parcel. The writer and the Creator must agree field by field: four
 * nullable strings, then a count-prefixed list of UUIDs, then the non-null page number.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class LegacyArticle(
    val title: String?,
    val author: String?,
    val kicker: String?,
    val shortDescription: String?,
    val pagesIds: List<UUID>,
    val pageNumber: String,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(author)
        parcel.writeString(kicker)
        parcel.writeString(shortDescription)
        // The list is written as its size followed by each id, so the reader knows how many UUIDs
        // to take; an empty list writes only 0.
        parcel.writeInt(pagesIds.size)
        for (pageId in pagesIds) {
            parcel.writeSerializable(pageId)
        }
        parcel.writeString(pageNumber)
    }

    class Creator : Parcelable.Creator<LegacyArticle> {
        override fun newArray(size: Int): Array<LegacyArticle?> = arrayOfNulls(size)

        override fun createFromParcel(parcel: Parcel): LegacyArticle {
            // Fields are read in the order writeToParcel wrote them; pageNumber is non-null, so
            // its readString is asserted with !!.
            return LegacyArticle(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().let { count ->
                    ArrayList<UUID>(count).apply {
                        // Reads exactly count ids into an ArrayList presized to that count.
                        for (i in 0.until(count)) add(parcel.readSerializable() as UUID)
                    }
                },
                parcel.readString()!!,
            )
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LegacyArticle> = Creator()
    }
}
