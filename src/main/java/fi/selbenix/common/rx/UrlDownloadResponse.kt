/*
 * Wraps a finished URLDownload as one of two results: File, which points at the destination file,
 * or Memory, which holds the downloaded bytes. Both keep the HTTP status code and look up headers
 * through a function bound to the download.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

sealed class UrlDownloadResponse(
    private val getHeader: (String) -> (String?),
    val statusCode: Int
) {
    fun responseHeader(headerName: String): String? {
        // Each call goes to the bound download's getResponseHeader, and nothing is cached here.
        return getHeader(headerName)
    }

    class File(
        val destination: java.io.File,
        getHeader: (String) -> (String?),
        statusCode: Int,
    ) : UrlDownloadResponse(getHeader, statusCode) {
        companion object {
            fun make(download: URLDownload): File {
                // Throws IllegalArgumentException when the download has no destination file.
                val destination = requireNotNull(download.destinationFile) {
                    "Destination file not set"
                }
                return File(
                    destination,
                    download::getResponseHeader,
                    download.httpStatusCode
                )
            }
        }
    }

    class Memory(
        val bytes: ByteArray,
        getHeader: (String) -> (String?),
        statusCode: Int,
    ) : UrlDownloadResponse(getHeader, statusCode) {
        companion object {
            fun make(download: URLDownload): Memory {
                // downloadedBytes must be non-null at this point, or the !! below throws
                // NullPointerException.
                return Memory(
                    download.downloadedBytes!!,
                    download::getResponseHeader,
                    download.httpStatusCode
                )
            }
        }
    }
}
