/*
 * Holds the settings for one URL download: the target URL, a request method defaulting to GET, and
 * optional headers, timeout, content type, upload body, destination file and retry limit.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

class UrlDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val timeoutInMilliseconds: Int? = null,
    val prioritized: Boolean = false,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
    val destinationFile: File? = null,
    val maxRetryCount: Int? = null
)
