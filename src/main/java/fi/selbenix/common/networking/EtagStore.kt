/*
 * Keeps ETags per URL in private shared preferences, keyed by the URL string. Entries can be
 * written directly, or taken from a response header or a finished download.
 */
package fi.selbenix.common.networking

import android.content.Context
import androidx.core.content.edit
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class EtagStore(
    context: Context,
    name: String? = null,
) {
    /**
     * For example, a name of "feeds" gives the file "feeds.etag_store", and a null name gives
     * "etag_store".
     */
    private val prefs = context.getSharedPreferences(name?.let { "$it.etag_store" } ?: "etag_store", Context.MODE_PRIVATE)

    fun set(
        url: URL,
        etag: String,
    ) {
        prefs
            .edit {
                putString(url.toString(), etag)
            }
    }

    fun remove(url: URL) {
        prefs
            .edit {
                remove(url.toString())
            }
    }

    fun get(url: URL): String? = prefs.getString(url.toString(), null)

    fun setFromResponse(
        url: URL,
        response: UrlDownloadResponse,
    ) {
        // If the response has no ETag header, any stored value is left unchanged.
        response.responseHeader("ETag")?.let {
            set(url, it)
        }
    }

    fun setFromDownload(download: URLDownload) {
        download.etag?.let {
            set(download.url, it)
        }
    }
}
