package fi.selbenix.maggio.library.news

import android.content.Context
import coil3.request.ImageRequest
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import java.net.URL

/**
 * Loads the news front's images into the image loader's caches ahead of display, so that rows
 * scrolled into view find them there.
 */
object CoilCacheWarmer {
    fun precacheImages(context: Context, urls: List<URL>) {
        if (urls.isEmpty()) return
        val appContext = context.applicationContext
        Provider.imageLoading.single.subscribeBy(onSuccess = { loaders ->
            urls.forEach { url ->
                loaders.mainImageLoader.enqueue(ImageRequest.Builder(appContext).data(url.toString()).build())
            }
        })
    }
}
