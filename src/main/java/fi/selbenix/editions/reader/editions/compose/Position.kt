/*
 * Carries a model item UUID through an Android Parcel: writeToParcel stores it as a Serializable,
 * and the Creator, exposed as CREATOR, reads it back and casts it to UUID.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class Position(val modelItemId: UUID) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(modelItemId)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Position> {
        override fun createFromParcel(parcel: Parcel): Position {
            return Position(parcel.readSerializable() as UUID)
        }

        override fun newArray(size: Int): Array<Position?> {
            return arrayOfNulls<Position>(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Position> = Creator()
    }
}
