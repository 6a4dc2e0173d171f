package fi.selbenix.editions.internal.entitlements

import java.net.URL

/**
 * Datamodel for DownloadInfo
 *
 * @property archiveUrl from where the edition archive can be downloaded
 */
data class DownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?
)
