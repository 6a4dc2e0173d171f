/*
 * Downloads an article's gallery photos and other assets and stores each one in NewsCache under
 * the article's identification. Photo URLs are gathered first, asking for a scaled variant bounded
 * by the screen size computed at construction. Each URL is then fetched in turn on the network
 * context, with the body read fully into memory. Photos get their pixel size from the image header
 * before saving, while other assets are saved without a size. Any fetch that is not Ok is skipped
 * silently, so an article may be cached only in part.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.graphics.BitmapFactory
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingResult
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.net.URL
import kotlinx.coroutines.withContext

class SingleArticleAssetsSaver(context: Context, private val newsCache: NewsCache, private val newsNetworking: NewsNetworking) {
    /**
     * Computed once per saver, so every photo cached through this instance shares the same bound.
     */
    private val maxScreenSize: IntSize = SingleArticleAssetsSaverKt.maxScreenSizeForNewsCache(context)

    private fun photoUrl(photo: NewsPhoto): String {
        if (!photo.canScale) {
            return photo.url;
        }
        return ScaledImageUrlProvider.scaledImageUrl(photo.url, maxScreenSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT)
    }

    /**
     * Decodes only the header, so no bitmap is allocated; BitmapFactory leaves outWidth or
     * outHeight at -1 when the bytes are not a readable image, which gives null.
     */
    private fun readImageSize(bs: ByteArray): IntSize? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(bs, 0, bs.size, options)
        if (options.outWidth == -1 || options.outHeight == -1) {
            return null
        }
        return IntSize(options.outWidth, options.outHeight)
    }

    suspend fun cache(article: NewsArticleFeedArticle, identification: NewsArticleIdentification) {
        val photoUrls = arrayListOf<String>()
        article.photoGalleries?.flatten()?.forEach {
            // Only photos with a localName are fetched; the others are passed over.
            if (it.localName != null) {
                photoUrls.add(photoUrl(it))
            }
        }
        photoUrls.forEach { photoUrl ->
            val result =
                withContext(CoroutineContexts.network) {
                    val result = newsNetworking.fetchAsset(photoUrl)
                    if (result !is NewsNetworkingResult.Ok) {
                        return@withContext null
                    }
                    return@withContext Pair(result.content.use { it.readBytes() }, result.mimeType)
                }
            if (result != null) {
                val (bs, mimeType) = result
                withContext(CoroutineContexts.cpuPool) {
                    return@withContext readImageSize(bs)
                }.also {
                    // The key is the URL actually fetched, which for a scalable photo is the
                    // scaled one. The size may be null when the header could not be read.
                    newsCache.saveAsset(
                        identification,
                        URL(photoUrl),
                        mimeType,
                        it,
                        bs
                    )
                }
            }
        }
        val assets = article.assets?.map { it.url } ?: listOf()
        assets.forEach { assetUrl ->
            val result =
                withContext(CoroutineContexts.network) {
                    val result = newsNetworking.fetchAsset(assetUrl)
                    if (result !is NewsNetworkingResult.Ok) {
                        return@withContext null
                    }
                    return@withContext Pair(result.content.use { it.readBytes() }, result.mimeType)
                }
            if (result != null) {
                val (bs, mimeType) = result
                newsCache.saveAsset(identification, URL(assetUrl), mimeType, null, bs)
            }
        }
    }
}
