package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Loads a cached asset with [newsCacheBlock], decodes it into a bitmap on the CPU executor and
 * emits the result on the UI scheduler. Emits an empty [Optional] if the asset is missing or
 * anything fails.
 */
fun newsCacheImage(
    producer: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (NewsCache?) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap>> {
    // Each stage runs on its own thread: the cache lookup on Dispatchers.Default, decoding on the
    // CPU executor, and delivery on the UI scheduler.
    return producer
        .flatMap { newsCache ->
            coroutineSingle(CoroutineScope(Dispatchers.Default)) {
                Optional(newsCacheBlock(newsCache.value))
            }
        }
        .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
        .map {
            val data = it.value?.data
            // A missing asset is raised as an error, not emitted, so the onErrorReturn below turns
            // it into an empty Optional.
            val bitmap = if (data != null) {
                BitmapFactory.decodeByteArray(data, 0, data.size)
            } else throw Exception("Not found in cache")

            bitmap
        }
        .map { Optional(it) }
        .observeOn(UiScheduler.scheduler)
        .onErrorReturn { Optional(null) }
}
