/*
 * Holds a finished URLDownload's body bytes and HTTP status code, while header lookups stay
 * delegated to the download.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

public data class URLDownloadMemoryResponse(
    public val bytes: ByteArray,
    private val getHeader: (name: String) -> String?,
    public val statusCode: Int
) {

    /**
     * Calls the lookup function given at construction, so responses built by make query the
     * download on every call.
     */
    public fun responseHeader(name: String): String? = getHeader(name)

    public companion object {

        public fun make(download: URLDownload): URLDownloadMemoryResponse {
            return URLDownloadMemoryResponse(
                download.downloadedBytes,
                { name -> download.getResponseHeader(name) },
                download.httpStatusCode
            )
        }
    }
}
