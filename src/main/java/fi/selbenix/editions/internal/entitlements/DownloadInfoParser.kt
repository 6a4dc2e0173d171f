/*
 * Turns a JSON entitlement response into a DownloadInfo and reports one of three outcomes. Valid
 * JSON that lacks required fields yields InvalidEntitlement. Any exception, such as malformed JSON
 * or a string that URL cannot parse, is logged and yields ParsingFailed.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import java.net.URL
import org.json.JSONObject

/**
 * Parser for [DownloadInfo]
 */
object DownloadInfoParser {

    sealed class Result {
        object InvalidEntitlement : Result()
        object ParsingFailed : Result()
        data class Ok(val downloadInfo: DownloadInfo) : Result()
    }

    fun parse(content: String): Result {
        try {
            val jsonObject = JSONObject(content)

            val archiveUrl = jsonObject.optStringOrNull("archive_url")
            val metadataUrl = jsonObject.optStringOrNull("metadata_url")
            val variantName = jsonObject.optStringOrNull("variant_name")
            // optInt returns 0 for a missing or non-numeric field, so an absent version fails the
            // minimum of 1 checked below.
            val metadataVersion = jsonObject.optInt("metadata_version")
            val archiveVersion = jsonObject.optInt("package_version")

            val metadataIv = jsonObject.optStringOrNull("iv")
            val metadataKey = jsonObject.optStringOrNull("key")

            val dataIv = jsonObject.optStringOrNull("source_iv")
            // Both URLs, the key and versions of at least 1 are required, but only one of iv and
            // source_iv is, so a null iv with source_iv present still passes.
            if (archiveUrl == null || metadataUrl == null || (metadataIv == null && dataIv == null) || metadataKey == null || metadataVersion < 1 || archiveVersion < 1) {
                return Result.InvalidEntitlement
            }
            val downloadInfo = DownloadInfo(
                archiveUrl = URL(archiveUrl),
                metadataUrl = URL(metadataUrl),
                variantName = variantName,
                metadataVersion = metadataVersion,
                archiveVersion = archiveVersion,
                iv = metadataIv,
                decryptKey = metadataKey,
                dataIv = dataIv
            )
            return Result.Ok(
                downloadInfo
            )
        } catch (e: Exception) {
            Log.error(e)
            return Result.ParsingFailed
        }
    }
}
