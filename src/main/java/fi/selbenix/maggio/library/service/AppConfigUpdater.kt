package fi.selbenix.maggio.library.service

import android.content.Context
import android.net.Uri
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import java.net.URL
import java.nio.charset.Charset
import java.util.Collections

class AppConfigUpdater(
        private val context: Context,
        private val appId: String,
        private val userProfile: UserProfile,
        private val serviceEndpoint: String,
        private val urlAsyncFactory: UrlAsyncFactory,
        private val assetPackDownloader: AssetPackDownloader
) {
    /**
     * Result of appconfig and assetpack update download process.
     */
    sealed interface Result {
        val httpStatusCode: Int

        /**
         * The [httpStatusCode] will be 200 for the appconfig download.
         */
        data class Updated(override val httpStatusCode: Int): Result

        /**
         * The [httpStatusCode] will be 304, and the asset pack was ensured to exist locally.
         */
        data class NotUpdated(override val httpStatusCode: Int): Result

        /**
         * The [httpStatusCode] may be from request, or 0 if the request failed.
         */
        data class Failed(override val httpStatusCode: Int): Result
    }

    /**
     * Returns false when no config has been stored yet. Errors from the download are rethrown by
     * valueOrThrow rather than returned as false.
     */
    private suspend fun ensureAssetPack(): Boolean {
        val oldAppConfig = userProfile.appConfig
        if (oldAppConfig != null) {
            val url = oldAppConfig.assetPackManifestUrl
            return assetPackDownloader.downloadAssetPack(url).valueOrThrow()
        }
        return false
    }

    private suspend fun setAppConfig(json: String, eTag: String?): Boolean {
        // Must be called on the main thread.
        Assertions.assertMainThread()
        // A blank or unparseable body returns false, so the caller reports Failed without storing
        // anything, and the stored config and ETag stay as they were.
        if (json.isBlank()) {
            return false
        }
        val root = try {
            JSONObject(json)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        } ?: return false
        val assetPackManifestUrl = root.optStringOrNull("asset_pack_manifest_url")
        val result = assetPackDownloader.downloadAssetPack(assetPackManifestUrl).valueOrThrow()
        // The config and its ETag are stored only after the asset pack download succeeds. If it
        // fails, the old ETag is kept and the next request fetches the config again instead of
        // getting 304.
        if(result) {
            userProfile.setAppConfig(json, eTag)
        }
        return result
    }

    /**
     * Fetches all mandatory app data, such as appconfig.json and asset packs.
     */
    suspend fun updateAppConfigAndAssetPack(): Result {
        val buildVersion = Librarian.getBuildVersion(context)
        val clientVersion = Librarian.getClientVersion(context)
        val deviceType = context.resources.getString(R.string.device_type)

        Log.debug("appId: $appId, buildVersion: $buildVersion, clientVersion: $clientVersion, deviceType: $deviceType")

        // let's get appconfig, it will point us to configured asset pack to be downloaded.

        val url = Uri.parse(serviceEndpoint).buildUpon()
                .appendQueryParameter("bundle_identifier", appId)
                .appendQueryParameter("client_version", clientVersion)
                .appendQueryParameter("build_version", buildVersion)
                .appendQueryParameter("device_type", deviceType)
                .build()

        val urlObject = URL(url.toString())

        val downloadResponse = try {
            val eTag = userProfile.appConfigETag
            // The If-None-Match header is sent only when an ETag is stored. Without it the server
            // cannot answer 304.
            val headers = if (eTag != null) Collections.singletonMap("If-None-Match", eTag)
                          else null

            // The timeout is 15000 ms, which is 15 seconds.
            val request = UrlDownloadRequest(url = urlObject,
                                             timeoutInMilliseconds = 15000,

                                             headers = headers)

            urlAsyncFactory.makeMemory(request)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        // Any exception thrown while building or running the request ends up here, and it is
        // reported with status 0.
        if(downloadResponse == null) {
            ensureAssetPack() // still try to download asset pack

            return Result.Failed(httpStatusCode = 0)
        }
        val statusCode = downloadResponse.statusCode
        // A 200 response with an empty body falls through to the final branch and is reported as
        // Failed.
        return if (statusCode == 200 && downloadResponse.bytes.isNotEmpty()) {
            val json = downloadResponse.bytes.toString(Charset.forName("UTF-8"))
            val eTag = downloadResponse.responseHeader("ETag")
            val setAppConfigResult = setAppConfig(json, eTag)
            if(setAppConfigResult) {
                Result.Updated(httpStatusCode = statusCode)
            } else {
                ensureAssetPack() // still download asset pack

                Result.Failed(httpStatusCode = statusCode)
            }
        } else if (statusCode == 304) {
            Log.info("appconfig not modified")

            // Ensure there is locally an asset pack even if appconfig had not changed.

            if(ensureAssetPack()) {
                Result.NotUpdated(httpStatusCode = statusCode)
            } else {
                Result.Failed(httpStatusCode = statusCode)
            }
        } else {
            Log.warn("unexpected status code from appconfig: $statusCode")

            ensureAssetPack() // still fall back to try downloading asset pack

            Result.Failed(httpStatusCode = statusCode)
        }
    }
}
