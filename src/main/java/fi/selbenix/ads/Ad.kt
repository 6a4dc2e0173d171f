/*
 * Models one downloaded ad and where its files sit on disk, and lets it travel through both
 * kotlinx serialization and an Android Parcel. The dir, localIndex and tempDir paths are not
 * stored; each access derives them again from containerDir and uuid. writeToParcel and CREATOR
 * must agree on the field order uuid, identifier, remoteURL, containerDir, or reads land on the
 * wrong types.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntDef
import fi.selbenix.common.UrlSerializer
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Model for a single ad.
 * @param uuid unique identifier of this ad
 * @param remoteURL url of original ad
 * @param containerDir where the ad is located (stored)
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class Ad(
        @Contextual val uuid: UUID,
        val identifier: String,
        @Serializable(with = UrlSerializer::class)
        val remoteURL: URL,
        @Contextual val containerDir: File,
) : Parcelable {
        /**
         * Source-only marker that lets lint check Int arguments against the four ad-type constants
         * in the companion object.
         */
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(
                value = [
                        UNKNOWN_AD,
                        NATIVE_AD,
                        NATIVE_MULTI_PAGE_AD,
                        MRAID_AD
                ]
        )
        annotation class AdType

        init {
                // Only the empty string is rejected, so a whitespace-only identifier passes. This
                // check also runs when CREATOR rebuilds an ad from a Parcel.
                require(identifier.isNotEmpty()) { "identifier cannot be blank" }
        }

        /** Located in containerDir, directory with - all remote ad files */
        val dir get() = File(containerDir, uuid.toString())

        /** Located in dir */
        val localIndex get() = File(dir, "index.html")

        val localIndexURL get() = localIndex.toURI().let { "${it.scheme}://${it.path}" }

        /** Located in [containerDir] */
        val tempDir get() = File(containerDir, "RichieTempDir")


        /**
         * Nothing written holds a file descriptor, so no content flags are reported.
         */
        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeSerializable(uuid)
                dest.writeString(identifier)
                dest.writeSerializable(remoteURL)
                dest.writeSerializable(containerDir)
        }

        companion object {
                @JvmField
                val CREATOR : Parcelable.Creator<Ad> = object : Parcelable.Creator<Ad> {

                        override fun createFromParcel(source: Parcel): Ad {
                                return Ad(
                                        uuid = source.readSerializable() as UUID,
                                        identifier = source.readString()!!,
                                        remoteURL = source.readSerializable() as URL,
                                        containerDir = source.readSerializable() as File,
                                )
                        }

                        override fun newArray(size: Int): Array<Ad?> {
                                return arrayOfNulls(size)
                        }
                }

                const val UNKNOWN_AD = 0
                const val NATIVE_AD = 1
                const val NATIVE_MULTI_PAGE_AD = 2
                const val MRAID_AD = 3
        }
}
