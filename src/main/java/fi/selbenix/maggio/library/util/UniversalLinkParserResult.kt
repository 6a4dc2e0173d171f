/*
 * Represents the results of parsing a link as a closed set of types that callers can match on
 * exhaustively. Most variants only carry identifiers, names or paths. LiveAudio can be written
 * both through kotlinx.serialization and java.io.Serializable, and its nullable cover URL goes
 * through OptionalUrlSerializer. SectionFrontUrl builds a full URL from its path and params, and
 * it writes itself to a Parcel in a fixed order (path, pair count, key/value pairs, url) that
 * CREATOR must read back in exactly the same order.
 */
package fi.selbenix.maggio.library.util

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import kotlinx.serialization.Serializable

sealed interface UniversalLinkParserResult {
    class Article(val id: String) : UniversalLinkParserResult

    /**
     * Both Edition variants carry a page number along with either an id or a title plus product
     * tag.
     */
    sealed class Edition : UniversalLinkParserResult{
        data class Id(val id: String, val page: Int): Edition()
        data class Title(val title: String, val productTag: String, val page: Int): Edition()
    }

    @Serializable
    data class LiveAudio(
        val url: String,
        val isLive: Boolean,
        val fullPlayer: Boolean,
        val title: String,
        val subtitle: String?,
        val miniplayerTitle: String,
        @Serializable(with = OptionalUrlSerializer::class) val coverArtUrl: URL?
    ): UniversalLinkParserResult, java.io.Serializable

    class PodcastSeries(val url: String): UniversalLinkParserResult
    class PodcastEpisode(val id: String): UniversalLinkParserResult
    class SectionAsset(val name: String) : UniversalLinkParserResult

    class SectionFront(val tabId: String): UniversalLinkParserResult

    class SectionFrontUrl(val path: String, val params: Map<String, Any>, val url: String): UniversalLinkParserResult, Parcelable {

        fun urlWithBase(base : String?): String {
            base?.let { default ->
                val uri = Uri.parse(default)
                val builder = uri.buildUpon()
                builder.appendEncodedPath(path)
                params.forEach { (key, value) ->
                    builder.appendQueryParameter(key, value.toString())
                }
                return builder.build().toString()
            } ?: run {
                val uri = Uri.parse(path)
                val builder = uri.buildUpon()
                params.forEach { (key, value) ->
                    builder.appendQueryParameter(key, value.toString())
                }
                return builder.build().toString()
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            // The count is written before the pairs so that createFromParcel knows how many to
            // read.
            parcel.writeInt(params.size)
            params.forEach {
                parcel.writeString(it.key)
                // writeValue only handles types that Parcel supports, so every param value must be
                // one of them.
                parcel.writeValue(it.value)
            }
            parcel.writeString(url)
        }

        override fun describeContents(): Int {
            return 0 //indicate no file descriptors
        }

        companion object CREATOR : Parcelable.Creator<SectionFrontUrl> {
            override fun createFromParcel(parcel: Parcel): SectionFrontUrl {
                val path = parcel.readString()!!
                val size = parcel.readInt()
                // LinkedHashMap keeps the pairs in the order they were written.
                val params = LinkedHashMap<String?, Any?>(size)
                repeat(size) {
                    // The class's own class loader lets readValue rebuild Parcelable values.
                    params[parcel.readString()] = parcel.readValue(SectionFrontUrl::class.java.classLoader)
                }
                val url = parcel.readString()!!
                @Suppress("UNCHECKED_CAST")
                return SectionFrontUrl(path, params as Map<String, Any>,  url)
            }

            override fun newArray(size: Int): Array<SectionFrontUrl?> {
                return arrayOfNulls(size)
            }
        }
    }

    class WebViewAsset(val name: String, val fragment: String?) : UniversalLinkParserResult
    object None : UniversalLinkParserResult
}
