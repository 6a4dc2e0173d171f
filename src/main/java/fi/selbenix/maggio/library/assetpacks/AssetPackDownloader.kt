package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.rxjava.Single
import java.io.File

/**
 * Downloads the asset pack that a manifest URL names into the app's asset directory, then hands
 * it to the app through [assetPackSource] and removes older packs.
 */
class AssetPackDownloader(
    context: Context,
    private val assetPackSource: AssetPackSource,
    private val fetch: Fetch,
    private val cleaner: OldAssetPackCleaner = OldAssetPackCleaner(),
) {
    private val baseDir = File(context.filesDir, AssetPackRequest.MAGGIO_ASSETS_DIR).path
    private val displayMetrics = context.resources.displayMetrics

    /** True once the pack is on disk and in use; false without a URL or when the download fails. */
    fun downloadAssetPack(manifestUrl: String?): Single<Boolean> = Single.create { emitter ->
        if (manifestUrl == null) {
            emitter.onSuccess(false)
            return@create
        }
        AssetPackRequest(manifestUrl, baseDir, fetch, displayMetrics.density, displayMetrics)
            .requestAssetPack { assetPack, success ->
                if (success && assetPack != null) {
                    assetPackSource.injectAssetPack(assetPack)
                    cleaner.cleanOtherAssetPacks(assetPack)
                }
                emitter.onSuccess(success)
            }
    }
}
