/*
 * Gives read access to an issue's content files. They come from a directory on disk, or from the
 * entries of a TarIndex when one is supplied. fileExists and fileStream both branch on whether
 * tarIndex is null. The Parcelable methods carry the directory and the optional index across a
 * Parcel.
 */
package fi.selbenix.editions.reader.model

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.editions.reader.loading.TarIndex

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class IssueFileSource @JvmOverloads internal constructor(val issueContentsDir: File, private val tarIndex: TarIndex? = null) : Parcelable {

    fun fileExists(path: String): Boolean {
        val tarIndex = tarIndex
        return if (tarIndex != null) {
            tarIndex.entries[path] != null
        } else {
            issueContentsDir.resolve(path).exists()
        }
    }

    fun fileStream(path: String): InputStream? {
        val tarIndex = tarIndex
        return if (tarIndex != null) {
            // A path that is not in the index yields null rather than an exception.
            val entry = tarIndex.entries[path] ?: return null
            tarIndex.entryStream(entry)
        } else {
            val file = issueContentsDir.resolve(path)
            // In directory mode, a missing file makes FileInputStream throw FileNotFoundException
            // instead of returning null.
            FileInputStream(file)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(issueContentsDir)

        val tarIndex = tarIndex
        // The 0/1 marker tells createFromParcel whether TarIndex data follows, so the write order
        // here must match the read order there.
        if (tarIndex == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            tarIndex.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IssueFileSource> = object : Parcelable.Creator<IssueFileSource> {

            override fun createFromParcel(input: Parcel): IssueFileSource {
                return IssueFileSource(
                    input.readSerializable() as File,
                    if (input.readInt() == 0) null else TarIndex.CREATOR.createFromParcel(input)
                )
            }

            override fun newArray(size: Int): Array<IssueFileSource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
