/*
 * Builds two Picasso instances, a general one and one for the photo gallery, and publishes them
 * through single-value subjects, so callers can subscribe before setup finishes. configure creates
 * the Cronet downloaders on the IO scheduler, then builds both Picassos on the UI scheduler. The
 * general Picasso's memory cache is also emitted on its own as lruCache. Subscribers get each
 * value when it arrives, or at once if it already has.
 */
package fi.selbenix.maggio.library.util

import android.content.Context

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject

import org.chromium.net.CronetEngine

internal object PicassoHolder {
    private val _picasso = SingleSubject.create<Picasso>()
    private val _photoGalleryPicasso = SingleSubject.create<Picasso>()
    private val _lruCache = SingleSubject.create<LruCache>()

    fun configure(context: Context, photoGalleryCronetEngine: CronetEngine) {
        if (_picasso.hasValue()) {
            // Already configured, nothing to do
            return
        }

        val networkStateProvider = NetworkStateProvider(context, false)
        val pair = Single
            .fromCallable {
                val cronetDownloader = PicassoCronetDownloader.create(context, networkStateProvider)
                val photoGalleryCronetDownloader =
                    PicassoCronetDownloader.create(networkStateProvider, photoGalleryCronetEngine)

                cronetDownloader to photoGalleryCronetDownloader
            }.subscribeOn(Schedulers.io())
            .observeOn(UiScheduler.scheduler)
            .map {
                val (downloader, photoDownloader) = it
                // 10 * 1024 * 1024 = 10,485,760 bytes. This cache is shared by the general Picasso
                // and lruCache, while the gallery gets its own 15 * 1024 * 1024 cache.
                val cache = LruCache(10 * 1024 * 1024)
                _lruCache.onSuccess(cache)

                val picasso =
                    Picasso.Builder(context)
                        .downloader(downloader)
                        .memoryCache(cache)
                        .build()

                val photoGalleryPicasso =
                    Picasso.Builder(context)
                        .downloader(photoDownloader)
                        .memoryCache(LruCache(15 * 1024 * 1024))
                        .build()

                picasso to photoGalleryPicasso
            }

        // The chain above does nothing until this subscription. Both Picassos are then emitted
        // together on the UI scheduler.
        pair.subscribeBy { (picasso, photoGalleryPicasso) ->
            _picasso.onSuccess(picasso)
            _photoGalleryPicasso.onSuccess(photoGalleryPicasso)
        }
    }

    @get:Synchronized
    val lruCache: Single<LruCache>
        get() = _lruCache

    @get:Synchronized
    val photoGalleryPicasso: Single<Picasso>
        get() = _photoGalleryPicasso

    @get:Synchronized
    val picasso: Single<Picasso>
        get() = _picasso
}
