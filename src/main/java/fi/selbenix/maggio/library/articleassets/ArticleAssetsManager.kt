package fi.selbenix.maggio.library.articleassets

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactoryInterface
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.maggio.library.news.model.NewsAsset
import java.io.File
import java.net.URL
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private const val KEY_CORRUPTION_CHECK_PERFORMED = "corruption_check_performed"
private const val KEY_MANIFEST = "article_assets_manifest"
private const val KEY_ETAG = "article_assets_etag"
private const val DOWNLOAD_PREFIX = ".download-"

/**
 * Keeps a local copy of the app-wide article assets (style sheets, scripts, fonts) that the
 * article asset feed lists, so that article pages load them from [assetsFolder].
 *
 * The feed at [assetFolderUrl] is JSON: `{"assets": [{"local_name": PATH, "remote_url": URL}]}`.
 * A refresh downloads the assets that are new or whose URL changed, and deletes those the feed no
 * longer lists. The local names and URLs of the stored files are kept in [sharedPreferences].
 */
class ArticleAssetsManager(
    private val assetFolderUrl: URL,
    private val assetsFolder: File,
    private val urlAsyncFactory: UrlAsyncFactoryInterface,
    private val scope: CoroutineScope,
    private val sharedPreferences: SharedPreferences,
) : ArticleAssetAccess {

    private data class AssetFeed(@SerializedName("assets") val assets: List<NewsAsset>?)

    private var refreshJob: Job? = null

    /**
     * Starts a refresh unless one is running. Failures are logged; the files already stored stay.
     */
    @Synchronized
    fun startRefresh() {
        if (refreshJob?.isActive == true) {
            return
        }
        refreshJob = launchWithOuterScope(scope) {
            try {
                checkForCorruptionIfNeeded()
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.warn("Article asset refresh failed: $e")
            }
        }
    }

    override fun asset(path: String): File? {
        val file = fileForLocalName(path) ?: return null
        // Only assets the feed listed and that were stored completely are handed out.
        if (path.trimStart('/') !in storedManifest()) {
            return null
        }
        return file.takeIf { it.isFile }
    }

    private suspend fun refresh() {
        val headers = sharedPreferences.getString(KEY_ETAG, null)
            ?.takeIf { storedManifest().isNotEmpty() }
            ?.let { mapOf("If-None-Match" to it) }
        // A 304 for the ETag sent counts as a failed download, which keeps the stored files.
        val response = urlAsyncFactory.makeMemory(UrlDownloadRequest(assetFolderUrl, headers = headers))
        val feed = try {
            Gson().fromJson(String(response.bytes, Charsets.UTF_8), AssetFeed::class.java)
        } catch (e: JsonParseException) {
            Log.warn("Invalid article asset feed from $assetFolderUrl: $e")
            return
        }
        val assets = feed?.assets.orEmpty()
            .associateBy { it.localName.trimStart('/') }
            .filterKeys { fileForLocalName(it) != null }

        val manifest = storedManifest().toMutableMap()
        var allDownloaded = true
        for ((localName, asset) in assets) {
            val target = fileForLocalName(localName) ?: continue
            if (manifest[localName] == asset.url && target.isFile) {
                continue
            }
            if (download(asset.url, target)) {
                manifest[localName] = asset.url
                storeManifest(manifest)
            } else {
                allDownloaded = false
            }
        }

        // Assets the feed no longer lists are removed.
        (manifest.keys - assets.keys).forEach { localName ->
            fileForLocalName(localName)?.delete()
            manifest.remove(localName)
        }
        storeManifest(manifest)

        // The ETag is kept only when every listed asset is stored, so a partial refresh is
        // completed by the next one.
        sharedPreferences.edit {
            putString(KEY_ETAG, if (allDownloaded) response.responseHeader("ETag") else null)
        }
    }

    /**
     * Downloads into a temporary file beside the target and moves it into place, so that a page
     * never reads a half-written asset.
     */
    private suspend fun download(url: String, target: File): Boolean {
        val temporary = File(assetsFolder, DOWNLOAD_PREFIX + UUID.randomUUID())
        return try {
            urlAsyncFactory.makeFile(UrlDownloadRequest(URL(url), destinationFile = temporary))
            target.parentFile?.mkdirs()
            target.delete()
            temporary.renameTo(target)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.warn("Failed to download article asset $url: $e")
            false
        } finally {
            temporary.delete()
        }
    }

    /**
     * Once per install, removes what an interrupted refresh can leave behind: temporary downloads,
     * files that are not in the manifest and manifest entries whose file is gone.
     */
    private fun checkForCorruptionIfNeeded() {
        if (sharedPreferences.getBoolean(KEY_CORRUPTION_CHECK_PERFORMED, false)) {
            return
        }
        val manifest = storedManifest().toMutableMap()
        assetsFolder.walkBottomUp()
            .filter { it.isFile }
            .forEach { file ->
                val localName = file.relativeTo(assetsFolder).invariantSeparatorsPath
                if (localName !in manifest) {
                    Log.info { "Removing unknown article asset file $file" }
                    file.delete()
                }
            }
        manifest.keys.filter { fileForLocalName(it)?.isFile != true }.forEach { manifest.remove(it) }
        storeManifest(manifest)
        sharedPreferences.edit {
            putBoolean(KEY_CORRUPTION_CHECK_PERFORMED, true)
        }
    }

    /** The file for a local name, or null when the name leads outside [assetsFolder]. */
    private fun fileForLocalName(localName: String): File? {
        val name = localName.trimStart('/')
        if (name.isEmpty()) {
            return null
        }
        val file = File(assetsFolder, name)
        val folderPath = assetsFolder.canonicalPath + File.separator
        return file.takeIf { it.canonicalPath.startsWith(folderPath) && !it.name.startsWith(DOWNLOAD_PREFIX) }
    }

    private fun storedManifest(): Map<String, String> =
        sharedPreferences.getString(KEY_MANIFEST, null)?.let {
            try {
                Gson().fromJson<Map<String, String>>(it, object : TypeToken<Map<String, String>>() {}.type)
            } catch (e: JsonParseException) {
                null
            }
        } ?: emptyMap()

    private fun storeManifest(manifest: Map<String, String>) {
        sharedPreferences.edit {
            putString(KEY_MANIFEST, Gson().toJson(manifest))
        }
    }
}
