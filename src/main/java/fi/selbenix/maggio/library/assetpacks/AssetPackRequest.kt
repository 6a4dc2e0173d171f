/*
 * Downloads an asset pack manifest and its assets into paths under baseDir derived from the
 * manifest URL, then hands an AssetPack to a completion callback. requestAssetPack stores the
 * completion, prepares the assets directory on the file-system executor and starts the Fetch
 * download with this object as delegate. The delegate's success and failure methods post the
 * outcome to callbackQueue and then clear completion. The assets directory is the manifest's safe
 * file name plus "-assets", the pairing OldAssetPackCleaner uses to decide what to keep.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.utils.RichieErrorReporting

import java.io.File
import java.util.concurrent.Executor

class AssetPackRequest(
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {
    private var download: Download? = null
    private var completion: ((AssetPack?, Boolean) -> Unit)? = null
    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor: Executor = ExecutorPool.INSTANCE.fsExecutor

    private fun assetsDirPath(): String {
        // This uses the same safe component as manifestFilePath, so the manifest file and its
        // assets directory sit side by side as "X" and "X-assets".
        val assetPackName: String = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl) + "-assets"
        return File(baseDir, assetPackName).absolutePath
    }

    private fun manifestFilePath(): String {
        val filename: String? = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        if (filename == null) {
            RichieErrorReporting.sendErrorReport("Could not generate manifest filename", "Context", mapOf("URL" to manifestUrl))
            // When no name can be derived, callers get an empty string rather than null.
            return ""
        }

        return File(baseDir, filename).absolutePath
    }

    /**
     * Only one completion is held, so a second call before the first finishes replaces the earlier
     * callback.
     */
    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        this.completion = completion

        // Directory creation touches the disk, so it runs off the caller's thread on the shared
        // file-system executor.
        backgroundExecutor.execute {
            val manifestPath = manifestFilePath()
            val assetsDirPath = assetsDirPath()

            val assetsDir = File(assetsDirPath)
            if (!assetsDir.exists()) {
                val created = assetsDir.mkdirs()
                if (!created) {
                    val params = mapOf<String, Any>("Asset dir" to assetsDir)
                    RichieErrorReporting.sendErrorReport("Could not create asset pack dir", "Extra info", params)

                    // The failure is posted to callbackQueue, so this error reaches the caller on
                    // the same queue as download outcomes rather than on the executor thread.
                    callbackQueue.post {
                        this.completion?. let {
                            it(null, false)
                        }
                        this.completion = null
                    }
                    return@execute
                }
            }

            // The handle is kept until a delegate callback clears it.
            download = fetch.startDownloadingManifest(manifestUrl, manifestPath, assetsDirPath, this)
        }
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null
        // The path is recomputed from manifestUrl and matches the directory the download wrote
        // into.
        val assetPack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale)
        callbackQueue.post {
            completion?.let {
                it(assetPack, true)
            }
            this.completion = null
        }
    }

    override fun onDownloadFail(download: Download, failedWithError: Exception) {
        this.download = null
        callbackQueue.post {
            completion?.let {
                it(null, false)
            }
            this.completion = null
        }
    }

    /**
     * Progress and per-file events are not used; only the final outcome reaches the completion.
     */
    override fun onDownloadProgress(download: Download, receivedBytes: Long, totalBytes: Long) {}
    override fun onFileDownloadedToRelativePath(download: Download, relativePath: String) {}

    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }
}
