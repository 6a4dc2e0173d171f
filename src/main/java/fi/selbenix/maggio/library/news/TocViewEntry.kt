/*
 * Holds one table-of-contents row (title, indentation level, optional page number) and carries it
 * through Android Parcels. writeToParcel and Creator.createFromParcel must use the same field
 * order: title, indentation level, a presence flag, then the page number.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

class TocViewEntry(val title: String, val indentationLevel: Int, val pageNumber: Int?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "TocViewEntry{" +
                "title='" + title + '\''.toString() +
                ", indentationLevel=" + indentationLevel +
                ", pageNumber=" + pageNumber +
                '}'.toString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(indentationLevel)
        // A null page number is written as flag 0 alone. Page 5 is written as flag 1 followed by
        // 5.
        if (pageNumber == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(pageNumber)
        }
    }

    class Creator : Parcelable.Creator<TocViewEntry> {
        override fun createFromParcel(parcel: Parcel): TocViewEntry {
            // Kotlin evaluates arguments in order, so the reads match the write order. The page
            // number is read only when the flag is not 0.
            return TocViewEntry(
                parcel.readString()!!,
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<TocViewEntry?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TocViewEntry> = Creator()
    }

}
