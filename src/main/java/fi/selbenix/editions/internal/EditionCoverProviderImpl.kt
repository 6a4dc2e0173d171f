/*
 * Fetches edition cover images, either as a bitmap or as raw bytes, through a cover provider built
 * on a cover cache, two shared executors and the download queue. The constructor creates the cache
 * in internal storage under the given keep-in-cache policy and hands it to the provider. Each
 * request checks the size, builds a scaled cover URL, reads connectivity once, and subscribes with
 * delivery on the UI scheduler. The Cancelable it returns is what the caller uses to stop the
 * request. A top-level helper builds cache keys from the edition id and a hash of the cover URL.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.disposables.Disposable

import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

public class EditionCoverProviderImpl(
    private val downloadQueue: IUrlDownloadQueue,
    context: Context,
    private val isInternetConnectionAvailableProvider: () -> Boolean,
    keepInCachePolicy: KeepInCachePolicy
) : EditionCoverProvider {

    private val cache: EditionsCoverCache
    private val coverProvider: CoverProvider

    /**
     * The cache is built first because the cover provider takes it as a constructor argument, and
     * both share the pool's file-system executor.
     */
    init {
        val executorPool = ExecutorPool.INSTANCE
        cache = EditionsCoverCache(
            DataStorage.editionsCoverCacheDir(
                context,
                StorageOption.INTERNAL
            ),
            executorPool.fsExecutor,
            keepInCachePolicy
        )

        coverProvider = CoverProvider(
            cache,
            executorPool.fsExecutor,
            executorPool.cpuExecutor,
            downloadQueue
        )
    }

    /**
     * Passes the edition's cover URL, the requested size and FIT mode to the scaler and wraps the
     * resulting string in a URL.
     */
    private fun coverUrlForEdition(edition: Edition, size: IntSize): URL {
        return URL(
            ScaledImageUrlProvider.scaledImageUrl(
                edition.coverUrl,
                size,
                1,
                ScaledImageUrlProvider.ScaledImageMode.FIT
            )
        )
    }

    override fun coverBitmapForEdition(
        edition: Edition,
        size: IntSize,
        coverListener: Function2<Bitmap?, CoverError?, Unit>
    ): Cancelable {

        val coverUrl = coverUrlForEdition(edition, size)

        // A size such as 0x300 or 200x-1 is rejected at once: the listener is called
        // synchronously, and the returned ErrorCancelable means no work was started.
        if (!(size.width > 0 && size.height > 0)) {
            coverListener.invoke(null, CoverError.INVALID_BOUNDING_BOX)

            return ErrorCancelable()
        }

        // Connectivity is sampled only once per request, and the result travels to the provider as
        // the offline flag.
        val offline = !isInternetConnectionAvailableProvider()

        val getCoverBitmap = object : Cancelable {

            private var disposable: Disposable? = null
            // Once this is set it never resets; both callbacks read it so that a cancelled request
            // reports CANCELED instead of a cover.
            private var didCancel: Boolean = false

            // Disposing ends the subscription, and the flag makes any result that still reaches a
            // callback report CANCELED.
            override fun cancel() {
                this.disposable?.dispose()
                this.disposable = null
                this.didCancel = true
            }

            override val isCanceled: Boolean
                get() = didCancel

            fun getCover(
                edition: Edition,
                downloadUrl: URL,
                size: IntSize,
                offline: Boolean
            ) {
                // Results arrive on the UI scheduler. Every error, whatever its cause, is reported
                // to the listener as NO_CACHED_COVER unless the request was cancelled.
                val disposable = coverProvider.getCover(edition, downloadUrl, size, offline)
                    .observeOn(UiScheduler.INSTANCE.scheduler)
                    .subscribeBy(
                        { throwable ->
                            if (!didCancel) {
                                coverListener.invoke(null, CoverError.NO_CACHED_COVER)
                            } else {
                                coverListener.invoke(null, CoverError.CANCELED)
                            }
                        },
                        { s ->
                            if (!didCancel) {
                                coverListener.invoke(s, null)
                            } else {
                                coverListener.invoke(null, CoverError.CANCELED)
                            }
                        })

                this.disposable = disposable
            }
        }

        // The fetch starts before the handle is returned, so the caller always receives a request
        // that is already running.
        getCoverBitmap.getCover(edition, coverUrl, size, offline)

        return getCoverBitmap
    }

    override fun coverBytesForEdition(
        edition: Edition,
        size: IntSize,
        listener: Function2<ByteArray?, CoverError?, Unit>
    ): Cancelable {
        // Unlike the bitmap path, this one validates the size before it builds the URL.
        if(!(size.width > 0 && size.height > 0)) {
            listener.invoke(null, CoverError.INVALID_BOUNDING_BOX)

            return ErrorCancelable()
        }

        val coverUrl = coverUrlForEdition(edition, size)

        val offline = !isInternetConnectionAvailableProvider()

        val getCoverBytes = object : Cancelable {

            private var disposable: Disposable? = null
            private var didCancel: Boolean = false

            override fun cancel() {
                this.disposable?.dispose()
                this.disposable = null
                this.didCancel = true
            }

            override val isCanceled: Boolean
                get() = didCancel

            fun getCover(
                edition: Edition,
                downloadUrl: URL,
                offline: Boolean
            ) {
                // Only the URL and the offline flag reach the provider; the size matters here only
                // through the scaled URL.
                val disposable = coverProvider.getCoverBytes(edition, downloadUrl, offline)
                    .observeOn(UiScheduler.INSTANCE.scheduler)
                    .subscribeBy(
                        { throwable ->
                            if (!didCancel) {
                                listener.invoke(null, CoverError.NO_CACHED_COVER)
                            } else {
                                listener.invoke(null, CoverError.CANCELED)
                            }
                        },
                        { bytes ->
                            if (!didCancel) {
                                listener.invoke(bytes, null)
                            } else {
                                listener.invoke(null, CoverError.CANCELED)
                            }
                        })

                this.disposable = disposable
            }
        }

        getCoverBytes.getCover(edition, coverUrl, offline)

        return getCoverBytes
    }

    /**
     * Delegates to the cache.
     */
    public fun purgeCache() {
        cache.purge()
    }
}

/**
 * Produces "<id>@<hash>". With SHA-256 the hash is 64 lowercase hex characters, for example "42@"
 * followed by 64 characters.
 */
internal fun cacheKeyForEdition(edition: Edition): String {
    var editionHash: String
    try {
        val sha256 = MessageDigest.getInstance("SHA-256")
        val digest = sha256!!.digest(edition.coverUrl.toByteArray())

        // %02x formats each digest byte as exactly two hex digits, negative bytes included, giving
        // 32 bytes times 2.
        editionHash = digest.joinToString(separator = "") { String.format("%02x", it) }


    } catch (e: NoSuchAlgorithmException) {
        // Fallback checksum of the cover URL when SHA-256 is unavailable
        var sumLeft = 0
        var sumRight = 0
        for (ch in edition.coverUrl.toByteArray()) {
            // Two running sums, each kept modulo 255. For the bytes of "ab" (97, 98): after the
            // first byte both sums are 97; after the second, sumLeft is 195 and sumRight is 292 %
            // 255 = 37.
            sumLeft = (sumLeft + (ch.toInt() and 0xFF)) % 255
            sumRight = (sumRight + sumLeft) % 255
        }

        // Each sum is in 0..254, so the byte round-trip with and 255 returns the same value.
        // padStart(2) pads with spaces, so 37 and 195 give "25" + "c3" and 5 gives " 5".
        editionHash = (Integer.toString((sumLeft.toByte()).toInt() and 255, 16).padStart(2)) +
                (Integer.toString((sumRight.toByte()).toInt() and 255, 16).padStart(2))

    }

    return "${edition.id}@$editionHash"
}
