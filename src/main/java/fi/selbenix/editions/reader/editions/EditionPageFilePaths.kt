/*
 * Groups the four file paths one edition page needs and opens each of them through a single shared
 * IssueFileSource. Parceling writes the file source first and then the four paths in a fixed
 * order, and CREATOR reads them back in that same order, so the two must be changed together.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.editions.reader.model.IssueFileSource
import java.io.InputStream

data class EditionPageFilePaths(
    val fileSource: IssueFileSource,
    val thumbnailPath: String,
    val mdfPath: String,
    val bitmapStorePath: String,
    val textStorePath: String,
) : Parcelable {

    fun bitmapStoreStream(): InputStream {
        // The !! turns a null from fileStream into a NullPointerException, so each of these four
        // openers returns a stream or throws, never null.
        return fileSource.fileStream(bitmapStorePath)!!
    }

    fun mdfStream(): InputStream {
        return fileSource.fileStream(mdfPath)!!
    }

    fun textStoreStream(): InputStream {
        return fileSource.fileStream(textStorePath)!!
    }

    fun thumbnailStream(): InputStream {
        return fileSource.fileStream(thumbnailPath)!!
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(collector: Parcel, flags: Int) {
        // The file source writes its fields inline with no class header, which is why
        // createFromParcel reads it with IssueFileSource.CREATOR directly and not with
        // readParcelable.
        fileSource.writeToParcel(collector, flags)
        collector.writeString(thumbnailPath)
        collector.writeString(mdfPath)
        collector.writeString(bitmapStorePath)
        collector.writeString(textStorePath)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<EditionPageFilePaths> = object : Parcelable.Creator<EditionPageFilePaths> {
            // Each readString()!! expects a non-null path, which holds for parcels made by
            // writeToParcel because all four path properties are non-null Strings.
            override fun createFromParcel(source: Parcel): EditionPageFilePaths = EditionPageFilePaths(
                fileSource = IssueFileSource.CREATOR.createFromParcel(source),
                thumbnailPath = source.readString()!!,
                mdfPath = source.readString()!!,
                bitmapStorePath = source.readString()!!,
                textStorePath = source.readString()!!,
            )

            override fun newArray(size: Int): Array<EditionPageFilePaths?> = arrayOfNulls(size)
        }
    }
}
