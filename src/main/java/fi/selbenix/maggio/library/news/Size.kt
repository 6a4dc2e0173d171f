/*
 * Holds a width and height read from the JSON keys "w" and "h". It passes them between Android
 * components through a Parcel and converts them to an IntSize.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.IntSize

data class Size(
    @SerializedName("w") val width: Int,
    @SerializedName("h") val height: Int
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun toIntSize(): IntSize {
        return IntSize(width, height)
    }

    companion object CREATOR: Parcelable.Creator<Size> {
        override fun createFromParcel(parcel: Parcel): Size {
            // Reads width, then height, in the same order that writeToParcel writes them. Swapping
            // the order on either side would transpose the dimensions.
            return Size(parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<Size?> {
            return arrayOfNulls(size)
        }
    }
}
