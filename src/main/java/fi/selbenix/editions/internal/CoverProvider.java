/*
 * Supplies edition covers, either as a bitmap fitted to a requested size or as the raw encoded
 * bytes. Online requests use the cover cache when it can serve them and otherwise download the
 * cover into memory through the URL download queue, storing suitable downloads back into the
 * cache. Any error on the online path falls back to the cache-only readers, which offline requests
 * call directly. The cache-only readers read on the filesystem scheduler and then hand the result
 * to the CPU scheduler, where bitmaps are scaled.
 */
package fi.selbenix.editions.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.rx.UrlDownloadRequest;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.rx.UrlDownloadResponse;
import fi.selbenix.common.rx.UrlSingleFactory;
import fi.selbenix.editions.Edition;
import fi.selbenix.rxjava.Scheduler;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.schedulers.Schedulers;

import java.net.URL;
import java.util.concurrent.Executor;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class CoverProvider {
    private final EditionsCoverCache cache;
    /**
     * Used only by the cache-only readers, to move their results off the filesystem executor and
     * to run bitmap scaling.
     */
    private final Scheduler cpuScheduler;
    /**
     * Runs the deferred cache checks, the decoding of downloaded bytes and every cache read.
     */
    private final Scheduler fsScheduler;
    private final UrlSingleFactory urlSingleFactory;

    public CoverProvider(@NotNull EditionsCoverCache cache,
                         @NotNull Executor fsExecutor,
                         @NotNull Executor cpuExecutor,
                         @NotNull IUrlDownloadQueue urlDownloadQueue) {
        this.cache = cache;
        this.urlSingleFactory = UrlSingleFactory.Companion.make(urlDownloadQueue);
        this.fsScheduler = Schedulers.from(fsExecutor);
        this.cpuScheduler = Schedulers.from(cpuExecutor);
    }

    @NotNull
    public final Single<Bitmap> getCover(
            @NotNull Edition edition,
            @NotNull URL coverUrl,
            @NotNull IntSize coverSize,
            boolean offline
    ) {
        // Offline never touches the network; if nothing is cached, the Single fails.
        if (offline) {
            return getCoverFromCache(edition, coverSize);
        }

        // Deferring the work makes the cache lookup run when the Single is subscribed, on
        // fsScheduler, rather than when getCover is called.
        Single<Bitmap> result = Single.defer(() -> {
                    IntSize coverSizeFromCache = cache.coverSizeForEdition(edition);
                    // A cached cover is reused if either dimension meets the request; for example,
                    // a cached 300x400 cover serves a 200x600 request because 300 >= 200.
                    if (coverSizeFromCache != null && coverSizeIsBigEnough(coverSizeFromCache, coverSize)) {
                        Bitmap bitmapFromCache = cache.coverForEdition(edition);
                        if (bitmapFromCache == null) {
                            // This error is caught by onErrorResumeNext below, which reads the
                            // cache again through getCoverFromCache.
                            throw new Exception("no cover in cache");
                        }

                        return Single.just(scaleCover(bitmapFromCache, coverSize));
                    }
                    return urlSingleFactory.makeMemorySingle(new UrlDownloadRequest(coverUrl, URLDownload.RequestMethod.GET, null, null, false, null, null, null, null))
                            .observeOn(fsScheduler)
                            .map(response -> {
                                UrlDownloadResponse.Memory memoryResponse = (UrlDownloadResponse.Memory) response;
                                Bitmap fullSizeBitmap = BitmapFactory.decodeByteArray(memoryResponse.getBytes(), 0, memoryResponse.getBytes().length);
                                // With no cached size the cached width counts as 0, so any decoded
                                // download is saved; with a cached width of 300, a 600-wide
                                // download replaces it and a 300-wide one does not.
                                if ((coverSizeFromCache  != null  ? coverSizeFromCache.width : 0)< fullSizeBitmap.getWidth()) {
                                    cache.saveCoverForEdition(edition, memoryResponse.getBytes());
                                }
                                // A downloaded cover is returned at its full decoded size; only
                                // cached covers go through scaleCover.
                                return fullSizeBitmap;
                            });
                })
                .subscribeOn(fsScheduler)
                .onErrorResumeNext(getCoverFromCache(edition, coverSize));

        return result;
    }

    @NotNull
    public final Single<byte[]> getCoverBytes(
            @NotNull Edition edition,
            @NotNull URL coverUrl,
            boolean offline
    ) {
        if (offline) {
            return getCoverBytesFromCache(edition);
        }

        Single<byte[]> result = Single.defer(() -> {
                    IntSize coverSizeFromCache = cache.coverSizeForEdition(edition);
                    // Unlike getCover, any cached cover is accepted whatever its size.
                    if (coverSizeFromCache != null) {
                        byte[] bytesFromCache = cache.coverBytesForEdition(edition);
                        if (bytesFromCache == null) {
                            throw new Exception("no cover in cache");
                        }
                        return Single.just(bytesFromCache);
                    }
                    return urlSingleFactory.makeMemorySingle(new UrlDownloadRequest(coverUrl, URLDownload.RequestMethod.GET, null, null, false, null, null, null, null))
                                    .observeOn(fsScheduler)
                                    .map(response -> {
                                        UrlDownloadResponse.Memory memoryResponse = (UrlDownloadResponse.Memory) response;
                                        Bitmap fullScaleBitmap = BitmapFactory.decodeByteArray(memoryResponse.getBytes(), 0, memoryResponse.getBytes().length);
                                        // Only bytes that decode into a bitmap are cached, but the
                                        // downloaded bytes are returned to the caller either way.
                                        if (fullScaleBitmap != null) {
                                            cache.saveCoverForEdition(edition, memoryResponse.getBytes());
                                        }
                                        return memoryResponse.getBytes();
                                    });
                })
                .subscribeOn(fsScheduler)
                .onErrorResumeNext(getCoverBytesFromCache(edition));

        return result;
    }

    private Single<byte[]> getCoverBytesFromCache(Edition edition) {
        // Starting from a Unit value lets the cache read itself run on fsScheduler instead of on
        // the subscribing thread.
        return Single.just(Unit.INSTANCE)
                .observeOn(fsScheduler)
                .map((it) -> {
                    byte[] bitmapFromCache = cache.coverBytesForEdition(edition);
                    if (bitmapFromCache == null) {
                        throw new Exception("no cached bitmap");
                    }
                    return bitmapFromCache;
                })
                .observeOn(cpuScheduler);
    }

    private Single<Bitmap> getCoverFromCache(Edition edition, IntSize coverSize) {
        return Single.just(Unit.INSTANCE)
                .observeOn(fsScheduler)
                .map((it) -> {
                    Bitmap bitmapFromCache = cache.coverForEdition(edition);
                    if (bitmapFromCache == null) {
                        throw new Exception("no cached bitmap");
                    }
                    return bitmapFromCache;
                })
                .observeOn(cpuScheduler)
                .map(bitmap -> scaleCover(bitmap, coverSize));
    }

    /**
     * Scales to fit inside the requested box, which can also enlarge a small bitmap; for example,
     * 1000x1500 into 400x400 gives width rint(min(266.67, 400)) = 267 and height rint(400.5) =
     * 400.
     */
    private Bitmap scaleCover(@NotNull Bitmap bitmap,
                              @NotNull IntSize size) {
        // Fit into the requested size while keeping the aspect ratio
        int coverWidth = (int) Math.rint(
                Math.min(((float)bitmap.getWidth()) * size.height / bitmap.getHeight(), size.width));
        int coverHeight = (int) Math.rint((float)bitmap.getHeight() * coverWidth / bitmap.getWidth());
        // When the computed size equals the bitmap's own size, the original bitmap is returned
        // without making a copy.
        if (coverWidth != bitmap.getWidth() || coverHeight != bitmap.getHeight()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, coverWidth, coverHeight, true);
        }
        return bitmap;
    }

    private boolean coverSizeIsBigEnough(@NotNull IntSize fullSize,@NotNull IntSize requestedSize) {
        // Either dimension being large enough is sufficient; it is an OR, not an AND.
        return fullSize.width >= requestedSize.width || fullSize.height >= requestedSize.height;
    }
}
