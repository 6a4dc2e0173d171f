/*
 * Describes one edition page (sizes, file paths, optional crossword model and links) and parcels
 * it by hand. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so both must change together. CREATOR rebuilds pages through that constructor.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.ui.unit.IntSize

import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel

import java.util.UUID

data class Page(
        val id: UUID,
        val pageNumber: Int,
        val title: String?,
        val kicker: String?,
        val analyticsId: String,
        val size: IntSize,
        val originalSize: IntSize,
        val paths: EditionPageFilePaths,
        val noAdsAfter: Boolean,
        val crosswordsModel: CrosswordsPageModel?,
        val links: List<EditionsLink>?) : Parcelable {

    /**
     * The !! on id, analyticsId and paths makes a parcel lacking them throw, and UUID.fromString
     * throws on malformed text; title, kicker and crosswordsModel may come back null.
     */
    constructor(parcel: Parcel) : this(
            id = UUID.fromString(parcel.readString()!!),
            pageNumber = parcel.readInt(),
            title = parcel.readString(),
            kicker = parcel.readString(),
            analyticsId = parcel.readString()!!,
            size = IntSize(parcel.readInt(), parcel.readInt()),
            originalSize = IntSize(parcel.readInt(), parcel.readInt()),
            paths = parcel.readParcelable(EditionPageFilePaths::class.java.classLoader)!!,
            noAdsAfter = parcel.readInt() != 0,
            crosswordsModel = parcel.readParcelable(CrosswordsPageModel::class.java.classLoader),
            // EditionsLink's CREATOR is looked up by reflection
            links = parcel.createTypedArray(
                    EditionsLink::class.java.getDeclaredField("CREATOR").get(null)
                            as? Parcelable.Creator<EditionsLink>
                            ?: throw IllegalArgumentException(
                                    "Could not access CREATOR field in class ${EditionsLink::class.simpleName}"))
                    ?.toList())

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id.toString())
        out.writeInt(pageNumber)
        out.writeString(title)
        out.writeString(kicker)
        out.writeString(analyticsId)
        // Each IntSize is written as width then height, matching the two readInt calls per size in
        // the constructor.
        out.writeInt(size.width)
        out.writeInt(size.height)
        out.writeInt(originalSize.width)
        out.writeInt(originalSize.height)
        out.writeParcelable(paths, flags)
        // Written as 1 or 0; reading treats any nonzero value as true.
        out.writeInt(if (noAdsAfter) 1 else 0)
        out.writeParcelable(crosswordsModel, flags)
        // A null links list writes a null array, so it reads back as null, not an empty list.
        out.writeTypedArray(links?.toTypedArray(), flags)
    }

    companion object CREATOR : Parcelable.Creator<Page> {
        override fun createFromParcel(parcel: Parcel): Page {
            return Page(parcel)
        }

        override fun newArray(size: Int): Array<Page?> {
            return arrayOfNulls(size)
        }
    }
}
