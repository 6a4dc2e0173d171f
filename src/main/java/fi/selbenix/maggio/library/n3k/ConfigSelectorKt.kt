@file:JvmName("ConfigSelectorKt")

package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.maggio.library.n3k.ConfigSelector.Selection
import java.io.ByteArrayInputStream
import java.io.InputStreamReader

/**
 * Log suffix saying whether the app config spec will still be used after the asset fails.
 */
private fun appConfigFallback(config: ConfigSelector.N3KConfig): String = when (config.layoutSpec) {
    null -> "not found in app config either, not using News3000"
    else -> "falling back on config from app config"
}

/**
 * Load N3K config asset from asset pack, if one is configured. If the configured asset is not
 * found, log and return no asset, so that the config coming from app config file is used instead.
 *
 * The loaded asset (or null) is contained in the returned [AssetLoadResult], together with
 * relevant information to avoid having to pass data between flows separately.
 */
internal fun loadConfigAsset(
    config: ConfigSelector.N3KConfig,
    assetAccess: AssetAccess,
): AssetLoadResult = when (val assetName = config.assetName) {
    // No N3K asset configured
    null -> AssetLoadResult(config, null)
    else -> when (val asset = assetAccess.data(assetName)) {
        // Asset not found -> N3K improperly configured
        null -> {
            Log.warn("News3000 config asset '$assetName' not found in asset pack, ${appConfigFallback(config)}")
            // The config is carried forward so that findSpecification can fall back on its
            // layoutSpec.
            AssetLoadResult(config, null)
        }
        else -> AssetLoadResult(config, asset)
    }
}

/**
 * Read the asset configuration (if N3K asset was found), and parse it, if found. Update
 * spec field value depending on result. Wrap relevant information (N3K config and parse result)
 * into return value so that it doesn't need to be passed separately anymore.
 */
internal fun processAsset(assetLoadResult: AssetLoadResult): AssetProcessingResult {
    val config = assetLoadResult.config
    val asset = assetLoadResult.asset
    return when (asset) {
        null -> {
            Log.debug("No asset found to process, returning null spec")
            AssetProcessingResult(config, null)
        }
        else -> {
            val stream = ByteArrayInputStream(asset)
            val reader = InputStreamReader(stream)
            val gson = GsonBuilder().apply { registerTypeAdapters(this) }.create()
            try {
                // Gson returns null for an empty document, which is treated the same as a missing
                // asset.
                when (val result = gson.fromJson(reader, LayoutSpecification::class.java)) {
                    null -> {
                        Log.warn("Got null object from parsing News3000 config asset, ${appConfigFallback(config)}")
                        AssetProcessingResult(config, null)
                    }
                    else -> {
                        Log.debug("Using N3K config found in asset")
                        AssetProcessingResult(config, result)
                    }
                }
            } catch (e: Exception) {
                Log.warn("Exception parsing News3000 asset, ${appConfigFallback(config)}: $e")
                AssetProcessingResult(config, null)
            } finally {
                // Closing the reader also closes the byte stream. This runs on every path,
                // including the returns above.
                reader.close()
            }
        }
    }
}

/**
 * The asset spec wins over the app config spec. For example, if both exist the asset spec is used,
 * and if neither exists the result is NoSpecFound.
 */
internal fun findSpecification(assetProcessingResult: AssetProcessingResult): Selection {
    val spec = assetProcessingResult.spec
    return when {
        spec != null -> Selection.Spec(spec)
        else -> when (val layoutSpec = assetProcessingResult.config.layoutSpec) {
            null -> Selection.NoSpecFound
            else -> Selection.Spec(layoutSpec)
        }
    }
}
