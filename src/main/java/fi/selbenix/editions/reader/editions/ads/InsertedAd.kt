/*
 * Pairs the left and right dynamic ad spreads inserted around a page, exposes their ids for
 * membership tests and writes both spreads to a Parcel so the pair survives state saving.
 */
package fi.selbenix.editions.reader.editions.ads

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.editions.reader.editions.EditionsSpreadModel

import java.util.UUID

data class InsertedAd(val leftAd: EditionsSpreadModel, val rightAd: EditionsSpreadModel): Parcelable {
    override fun describeContents() = 0

    val spreadIds: List<UUID> get() = listOf(leftAd.id, rightAd.id)

    /**
     * Returns rightAd when the given spread is leftAd; any other spread, even one outside the
     * pair, gets leftAd.
     */
    fun other(currentSpreadModel: EditionsSpreadModel) = if (leftAd.id == currentSpreadModel.id) rightAd else leftAd

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeParcelable(leftAd, flags)
            writeParcelable(rightAd, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<InsertedAd> {
        /**
         * Reads left then right, matching writeToParcel; a null read fails at the non-null
         * assertion.
         */
        override fun createFromParcel(parcel: Parcel): InsertedAd =
            InsertedAd(parcel.readParcelable(InsertedAd::class.java.classLoader)!!, parcel.readParcelable(InsertedAd::class.java.classLoader)!!)

        override fun newArray(size: Int): Array<InsertedAd?> = arrayOfNulls(size)
    }
}
