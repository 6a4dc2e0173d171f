package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/** Makes the downloads that a download queue runs. */
interface UrlDownloadFactory {
    fun downloadToFile(url: URL, destinationFile: File): URLDownload

    fun downloadToMemory(url: URL): URLDownload
}
