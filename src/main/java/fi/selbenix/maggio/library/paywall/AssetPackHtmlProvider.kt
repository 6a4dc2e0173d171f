/*
 * Resolves asset pack HTML pages to files on disk, reading the current pack from the source on
 * every access so results follow pack changes. At construction and on each pack emission it copies
 * an mraid.js file into the pack's assets directory if it is missing; that subscription is never
 * disposed. Callers map an AssetPackHtmlFile either to a File or to its parent directory relative
 * to the assets directory.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import java.io.File

class AssetPackHtmlProvider(
    private val assetPackSource: AssetPackSource,
    private val mraidFileProvider: () -> File?,
) {

    val hasAssetPack: Boolean
        get() = assetPack != null

    init {
        ensureMraidExists()
        assetPackSource.assetPackObservable.subscribeBy(onNext = {
            ensureMraidExists()
        }).ignoreDisposable()
    }

    private val assetPack: AssetPack?
        get() = assetPackSource.getAssetPack()

    private fun ensureMraidExists() {
        mraidFileProvider()?.let { mraidFile ->
            val assetsDir = assetPack?.getAssetsDir() ?: return
            val mraidTargetFile = File(assetsDir, "mraid.js")
            if (!mraidTargetFile.exists()) {
                Helpers.copyFile(mraidFile, mraidTargetFile)
            }
        }
    }

    private val meteredArticleOverlayFile: File?
        get() = assetPack?.getFile("paymeter-overlay.html")

    private val paywallOverlayFile: File?
        get() = assetPack?.getFile("paywall-overlay.html")

    private val paywallScreenFile: File?
        get() = assetPack?.getFile("paywall.html")

    private val registerFile: File?
        get() = assetPack?.getFile("register.html")

    private val signInScreenFile: File?
        get() = assetPack?.getFile("sign-in.html")

    private fun htmlFile(fileName: String) = assetPack?.getFile(fileName)

    /**
     * Returns null whenever no asset pack is loaded.
     */
    fun file(file: AssetPackHtmlFile): File? {
        return when (file) {
            is AssetPackHtmlFile.File -> htmlFile(file.filename)
            is AssetPackHtmlFile.MeteredArticleOverlay -> meteredArticleOverlayFile
            is AssetPackHtmlFile.PaywallOverlay -> paywallOverlayFile
            is AssetPackHtmlFile.PaywallScreen -> paywallScreenFile
            is AssetPackHtmlFile.Register -> registerFile
            is AssetPackHtmlFile.SignInScreen -> signInScreenFile
        }
    }

    fun relativeAssetParent(file: AssetPackHtmlFile): String? {
        assetPack?.getAssetsDir()?.let { assetsDir ->
            val assetsDirFile = File(assetsDir)
            file(file)?.let { file ->
                file.parent?.let { fileParent ->
                    val fileParentFile = File(fileParent)
                    val assetPackAssetsDirUri = assetsDirFile.toURI()
                    val fileParentFileUri = fileParentFile.toURI()
                    // For directory URIs /p/ and /p/html/ this yields "html/", the same directory
                    // yields an empty string, and a parent outside the assets directory comes back
                    // as its full URI.
                    return assetPackAssetsDirUri.relativize(fileParentFileUri).toString()
                }
            }
        }

        // Reached when there is no pack, no assets directory, no file or no parent path.
        return null
    }
}
