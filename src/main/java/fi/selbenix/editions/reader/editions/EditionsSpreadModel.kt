/*
 * Models one unit of the edition reader's pager: a cover or back page, a two-page spread, or an
 * ad, each carrying a UUID that defaults to a random value. Each subclass writes itself into an
 * Android Parcel and rebuilds through its own CREATOR, reading fields back in exactly the order
 * they were written, so a restored object keeps its original id. The shared properties on the
 * sealed base class use exhaustive when expressions over the four subclasses to give the layout
 * ratio, content ids, ad placement, bookmark page and zoom flags, so adding a subclass requires
 * updating each of them.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * id is open so each subclass overrides it with its own constructor parameter and passes that same
 * value up to the base class.
 */
sealed class EditionsSpreadModel(
    open val id: UUID = UUID.randomUUID(),
) : Parcelable {

    class Ad(
        val ad: EditionsAd,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {

        override fun describeContents(): Int = 0

        /**
         * Writes the ad before the id, and createFromParcel reads them in that order; swapping
         * either side would misread the parcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(ad, flags)
            parcel.writeSerializable(id)
        }

        class Creator : Parcelable.Creator<Ad> {
            override fun newArray(size: Int): Array<Ad?> = arrayOfNulls(size)

            override fun createFromParcel(parcel: Parcel): Ad {
                // The class's own class loader resolves the parcelled ad type, and the !! makes a
                // missing ad throw rather than produce a model with a null ad.
                return Ad(
                    parcel.readParcelable<EditionsAd>(Ad::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID,
                )
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Ad> = Creator()
        }
    }

    class Back(
        val page: Page,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(page, flags)
            parcel.writeSerializable(id)
        }

        class Creator : Parcelable.Creator<Back> {
            override fun newArray(size: Int): Array<Back?> = arrayOfNulls(size)

            override fun createFromParcel(parcel: Parcel): Back {
                return Back(
                    parcel.readParcelable<Page>(Back::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID,
                )
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Back> = Creator()
        }
    }

    class Cover(
        val page: Page,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(page, flags)
            parcel.writeSerializable(id)
        }

        class Creator : Parcelable.Creator<Cover> {
            override fun newArray(size: Int): Array<Cover?> = arrayOfNulls(size)

            override fun createFromParcel(parcel: Parcel): Cover {
                return Cover(
                    parcel.readParcelable<Page>(Cover::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID,
                )
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Cover> = Creator()
        }
    }

    class Spread(
        val left: Page,
        val right: Page,
        override val id: UUID = UUID.randomUUID(),
    ) : EditionsSpreadModel(id) {

        override fun describeContents(): Int = 0

        /**
         * Left page, right page, then id; the Creator reads two pages before the id, in this same
         * order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(left, flags)
            parcel.writeParcelable(right, flags)
            parcel.writeSerializable(id)
        }

        class Creator : Parcelable.Creator<Spread> {
            override fun newArray(size: Int): Array<Spread?> = arrayOfNulls(size)

            override fun createFromParcel(parcel: Parcel): Spread {
                return Spread(
                    parcel.readParcelable<Page>(Spread::class.java.classLoader)!!,
                    parcel.readParcelable<Page>(Spread::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID,
                )
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Spread> = Creator()
        }
    }

    /**
     * Width over height of the display area. Cover and Back use one page's ratio in portrait and
     * double it otherwise, so a 1000x1500 page gives 0.667 in portrait and 1.333 in landscape.
     * Spread always doubles the left page's ratio, ignoring both the portrait flag and the right
     * page's size. Ad returns NaN, so any comparison against its result is false.
     */
    fun aspectRatio(portrait: Boolean): Float = when (this) {
        is Cover -> if (portrait) page.size.width.toFloat() / page.size.height.toFloat()
                    else 2 * page.size.width.toFloat() / page.size.height.toFloat()
        is Back -> if (portrait) page.size.width.toFloat() / page.size.height.toFloat()
                   else 2 * page.size.width.toFloat() / page.size.height.toFloat()
        is Spread -> 2 * left.size.width.toFloat() / left.size.height.toFloat()
        is Ad -> Float.NaN
    }

    /**
     * Ids of the pages shown; an Ad has no page, so it reports the spread's own id instead.
     */
    val contentIds: List<UUID>
        get() = when (this) {
            is Cover -> listOf(page.id)
            is Back -> listOf(page.id)
            is Spread -> listOf(left.id, right.id)
            is Ad -> listOf(id)
        }

    /**
     * A Spread counts as blocking a following ad if either of its pages does; an Ad always reports
     * true.
     */
    val noAdsAfter: Boolean
        get() = when (this) {
            is Cover -> page.noAdsAfter
            is Back -> page.noAdsAfter
            is Spread -> left.noAdsAfter || right.noAdsAfter
            is Ad -> true
        }

    /**
     * Number of items the entry occupies: two for a Spread and one for everything else, including
     * an Ad.
     */
    val numItems: Int
        get() = when (this) {
            is Cover -> 1
            is Back -> 1
            is Spread -> 2
            is Ad -> 1
        }

    /**
     * A Spread is bookmarked by its left page; an Ad has no page, so callers get null.
     */
    val pageForBookmark: Page?
        get() = when (this) {
            is Cover -> page
            is Back -> page
            is Spread -> left
            is Ad -> null
        }

    val isAd: Boolean
        get() = this is Ad

    /**
     * True only for an Ad whose ad is the EditionsAd.Dynamic subtype.
     */
    val isDynamicAd: Boolean
        get() = this is Ad && ad is EditionsAd.Dynamic

    /**
     * Only ads are excluded from zooming.
     */
    val isZoomable: Boolean
        get() = when (this) {
            is Cover -> true
            is Back -> true
            is Spread -> true
            is Ad -> false
        }
}
