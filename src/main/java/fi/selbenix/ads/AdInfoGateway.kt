/*
 * Fetches one ad's descriptor from the service by app and ad identifier and decodes the UTF-8 JSON
 * reply.
 */
package fi.selbenix.ads

import android.net.Uri

import androidx.core.net.toUri

import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue

import kotlin.text.Charsets

import kotlinx.serialization.json.Json

internal class AdInfoGateway(serviceBaseUrl: String, private val appIdentifier: String, queue: IUrlDownloadQueue) {

    private val baseUrl: Uri = serviceBaseUrl.toUri()
        .buildUpon()
        .appendPath("ads")
        .appendPath("v2")
        .appendPath("persistentAd")
        .build()

    private val downloadFactory = UrlAsyncFactory(queue)

    private val json: Json = JsonSerialization.default

    suspend fun adInfo(identifier: String): Result<AdInfo> {
        val url = baseUrl.buildUpon().run {
            appendQueryParameter("app_identifier", appIdentifier)
            appendQueryParameter("ad_identifier", identifier)
            build().toString()
        }

        return try {
            val response = downloadFactory.makeMemory(url)
            val adInfo = json.decodeFromString<AdInfoResponse>(String(response.bytes, Charsets.UTF_8))
            // The reply maps identifiers to descriptors. A missing entry throws at !!, and like
            // download or decode errors it is returned as a failure rather than thrown.
            Result.success(adInfo.ads[identifier]!!)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
