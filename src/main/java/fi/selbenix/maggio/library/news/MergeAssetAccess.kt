package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

/**
 * Reads go through the lookup function, so callers never see the asset pack.
 */
data class MergeAssetAccess internal constructor(
    private val dataForFile: (String) -> ByteArray?,
) {
    /** The file's bytes, or null when the pack has no such file. */
    fun data(filePath: String): ByteArray? = dataForFile(filePath)

    companion object {
        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess {
            // Each data call reads the pack's file anew.
            return MergeAssetAccess { assetPack.getFile(it)?.readBytes() }
        }
    }
}
