/*
 * Holds the dynamic ad pairs that have been inserted into the reader and the pairs the user has
 * landed on, and saves and restores them through a Parcel. Each list is written as a count
 * followed by its items, and createFromParcel reads them back in that same order, so the two
 * methods must change together.
 */
package fi.selbenix.editions.reader.editions.ads

import android.os.Parcel
import android.os.Parcelable

/**
 * Both lists are mutable vars because the updater adds to and clears them in place between
 * navigation calls.
 */
data class DynamicAdsState(var insertedAds: MutableList<InsertedAd> = mutableListOf(), var adsSawByTheUser: MutableList<InsertedAd> = mutableListOf()): Parcelable {

    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(insertedAds.size)
        insertedAds.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(adsSawByTheUser.size)
        adsSawByTheUser.forEach { it.writeToParcel(parcel, flags) }
    }

    companion object CREATOR : Parcelable.Creator<DynamicAdsState> {
        /**
         * Reads each count and then that many InsertedAd entries in the order writeToParcel wrote
         * them; a count of zero yields an empty list.
         */
        override fun createFromParcel(parcel: Parcel): DynamicAdsState {
            val insertedAds = mutableListOf<InsertedAd>()
            val insertedAdsSize = parcel.readInt()
            for (i in 0 until insertedAdsSize) {
                insertedAds.add(InsertedAd.createFromParcel(parcel))
            }
            val adsSawByTheUser = mutableListOf<InsertedAd>()
            val adsSawByTheUserSize = parcel.readInt()
            for (i in 0 until adsSawByTheUserSize) {
                adsSawByTheUser.add(InsertedAd.createFromParcel(parcel))
            }
            return DynamicAdsState(insertedAds, adsSawByTheUser)
        }

        override fun newArray(size: Int): Array<DynamicAdsState?> {
            return arrayOfNulls(size)
        }
    }

}
