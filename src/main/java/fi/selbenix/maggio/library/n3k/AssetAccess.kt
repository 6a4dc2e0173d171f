package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.util.LruCache
import fi.selbenix.maggio.library.assetpacks.AssetPack

/**
 * Reads the asset pack's images and data files by name, so that the layout never holds the pack.
 */
class AssetAccess(
    private val imageForName: (String) -> Drawable?,
    private val dataForName: (String) -> ByteArray?,
) {
    fun image(name: String): Drawable? = imageForName(name)

    fun data(name: String): ByteArray? = dataForName(name)

    companion object {
        private const val IMAGE_CACHE_SIZE = 64
        private const val DATA_CACHE_SIZE = 16

        fun newWithAssetPack(assetPack: AssetPack): AssetAccess =
            AssetAccess(
                imageForName = { assetPack.getDrawable(it) },
                dataForName = { assetPack.getFile(it)?.readBytes() },
            )

        /**
         * Like [newWithAssetPack], but keeps the images and data found, so that a feed laid out
         * again does not read them again.
         */
        fun newCachingWithAssetPack(assetPack: AssetPack): AssetAccess {
            val access = newWithAssetPack(assetPack)
            return AssetAccess(
                imageForName = AssetAccessKt.memoized(LruCache<String, Drawable>(IMAGE_CACHE_SIZE), access::image),
                dataForName = AssetAccessKt.memoized(LruCache<String, ByteArray>(DATA_CACHE_SIZE), access::data),
            )
        }
    }
}
