package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters

/**
 * The bytes of the asset pack's News3000 config asset, or null when the pack has no such asset.
 */
internal fun loadConfigAsset(name: String, assetAccess: AssetAccess): ByteArray? {
    val data = assetAccess.data(name)
    if (data == null) {
        Log.warn("News3000 config asset '$name' not found in asset pack")
    }
    return data
}

/**
 * The layout spec parsed from the config asset's JSON; null without an asset, or when the JSON
 * holds no spec. A parse error is thrown to the caller.
 */
internal fun processAsset(data: ByteArray?): LayoutSpecification? {
    data ?: return null
    val gson = GsonBuilder().apply { registerTypeAdapters(this) }.create()
    return data.inputStream().reader().use { reader ->
        gson.fromJson(reader, LayoutSpecification::class.java)
    }
}
