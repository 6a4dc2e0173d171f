/*
 * Outcome of a content fetch: a stream with its MIME type, an HTTP status of 300 or above, missing
 * content in the article, or a caught exception.
 */
package fi.selbenix.maggio.library.news

import java.io.InputStream

public sealed class NewsNetworkingResult {
    data class Ok(val content: InputStream, val mimeType: String) : NewsNetworkingResult()
    data class HttpError(val responseCode: Int) : NewsNetworkingResult()
    data object ContentError : NewsNetworkingResult()
    data class DownloadError(val exception: Exception) : NewsNetworkingResult()
}
