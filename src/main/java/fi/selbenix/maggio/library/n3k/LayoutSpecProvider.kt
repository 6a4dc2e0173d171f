/*
 * Reads the configured layout asset from the asset pack on the file-system context, then processes
 * it on the CPU context into a layout specification.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.io.model.AppConfig

class LayoutSpecProvider(config: AppConfig, provider: AssetPackProvider) {
    private val assetName: String = config.news3000Asset
    private val assetAccess: AssetAccess =
        AssetAccess.Companion.newWithAssetPack(provider.assetPack ?: AssetPack.noAssetPack())

    /**
     * Stays null until init completes; a throwing load or parse leaves it unchanged.
     */
    var layoutSpec: LayoutSpecification? = null
        private set

    suspend fun init() {
        val data = withOuterScopeContext(context = CoroutineContexts.fs) {
            loadConfigAsset(
                name = assetName,
                assetAccess = assetAccess
            )
        }

        layoutSpec = withOuterScopeContext(context = CoroutineContexts.cpu) {
            processAsset(data)
        }
    }
}
