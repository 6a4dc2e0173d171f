/*
 * Models the two kinds of ad an edition can hold, each parcelable on its own. Dynamic wraps only a
 * required SlotAdFlight, while Static adds an optional ad ID and a container File and needs at
 * least one of the ID or the flight. Each subclass has its own CREATOR whose read order matches
 * its writeToParcel.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.ads.SlotAdFlight
import java.io.File

sealed class EditionsAd : Parcelable {

    data class Dynamic(
        val slotAdFlight: SlotAdFlight,
    ) : EditionsAd() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(collector: Parcel, flags: Int) {
            collector.writeParcelable(slotAdFlight, flags)
        }

        companion object {

            @JvmField val CREATOR: Parcelable.Creator<Dynamic> = object : Parcelable.Creator<Dynamic> {
                override fun createFromParcel(source: Parcel): Dynamic = Dynamic(
                    slotAdFlight = source.readParcelable<SlotAdFlight>(Dynamic::class.java.classLoader)!!
                )

                @Suppress("ArrayInDataClass")
                override fun newArray(size: Int): Array<Dynamic?> = arrayOfNulls(size)
            }
        }
    }

    data class Static(
        val adId: String?,
        val containerPath: File,
        val slotAdFlight: SlotAdFlight?,
    ) : EditionsAd() {

        /**
         * This check also runs when createFromParcel builds a Static, so Static(null, someFile,
         * null) throws IllegalStateException, and so does restoring a parcel with both values
         * null.
         */
        init {
            if (adId == null && slotAdFlight == null) {
                throw IllegalStateException("Ad ID and SlotAdFlight can't be both null")
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(collector: Parcel, flags: Int) {
            collector.writeString(adId)
            // File is Serializable, so it goes through writeSerializable here and comes back
            // through readSerializable with a cast to File.
            collector.writeSerializable(containerPath)
            // Unlike Dynamic, a null flight is allowed here: writeParcelable takes null, and the
            // matching read has no !!, so null is restored as null.
            collector.writeParcelable(slotAdFlight, flags)
        }

        companion object {

            @JvmField val CREATOR: Parcelable.Creator<Static> = object : Parcelable.Creator<Static> {
                override fun createFromParcel(source: Parcel): Static = Static(
                    adId = source.readString(),
                    containerPath = source.readSerializable() as File,
                    slotAdFlight = source.readParcelable<SlotAdFlight>(Static::class.java.classLoader)
                )

                @Suppress("ArrayInDataClass")
                override fun newArray(size: Int): Array<Static?> = arrayOfNulls(size)
            }
        }
    }
}
