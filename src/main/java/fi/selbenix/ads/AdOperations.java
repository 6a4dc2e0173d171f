/*
 * Keeps ad packages on disk in step with the shared AdStates, which is queried both by identifier
 * plus container and by UUID. Public calls and state changes run on the main thread, while
 * unzipping, local copies and deletions run in order on one background HandlerThread and post
 * their results back. Downloads go through a queue whose callbacks re-check whether the ad was
 * removed meanwhile. A load for a UUID that is still downloading or copying is parked in
 * mDeferredAds and replayed after each download failure, unzip or copy finishes. deleteContainer
 * waits while a copy is reading from that container.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

class AdOperations {

    /**
     * Used by background tasks to hand results back to the main thread, where AdStates and
     * mDeferredAds are changed.
     */
    private final Handler mMainThreadHandler;
    /**
     * A single looper runs unzip, copy and delete tasks strictly in the order they were posted.
     */
    private final Handler mBackgroundThreadHandler;
    private final AdStates mAdStates;
    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * A plain ArrayList, touched only from loadAd and checkForDeferredAds, which run on the main
     * thread.
     */
    private final List<Ad> mDeferredAds = new ArrayList<>();
    private final AdManager mAdManager;
    /**
     * Each in-progress copy adds its source container once. remove drops only one occurrence, so a
     * container stays blocked until every copy from it has finished.
     */
    private final List<File> mBlockingContainerDirs = new CopyOnWriteArrayList<>();

    public AdOperations(final AdManager adManager, final AdStates adStateMediator, final IUrlDownloadQueue downloadQueue) {
        mAdManager = adManager;
        final HandlerThread backgroundThread = new HandlerThread("fi.selbenix.ads.adoperations");
        backgroundThread.start();
        mBackgroundThreadHandler = new Handler(backgroundThread.getLooper());
        // setThreadPriority affects the calling thread, so it must run inside the HandlerThread.
        // Being posted first, it runs before any other task.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
        });

        mAdStates = adStateMediator;
        mDownloadQueue = downloadQueue;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @returns a possibly null Ad object
     */
    public Ad getAd(final String identifier, final File containerDir) {
        // Returns null in three cases: the ad is untracked, its state is not EXISTS, or its
        // directory is gone. Only the last case triggers a full state verification.
        Assertions.assertMainThread();
        final Ad ad = mAdStates.getAd(identifier, containerDir);
        if (ad == null) {
            Log.debug("Ad does not exist.");
            return null;
        }

        final AdState state = mAdStates.getState(identifier, containerDir);
        if (state != AdState.EXISTS) {
            Log.debug("Ad does not exist on disk yet or has been deleted.");
            return null;
        }

        if (!ad.getDir().exists()) {
            verifyAllAds();
            return null;
        }

        return ad;
    }

    /**
     * Only the DOWNLOADING and COPYING states count as loading; an untracked ad yields a null
     * state and false.
     */
    public boolean isLoadingAd(final String identifier, final File containerDir) {
        final AdState adState = mAdStates.getState(identifier, containerDir);
        final boolean adExists = adState != null;
        final boolean adIsLoading = adState == AdState.DOWNLOADING || adState == AdState.COPYING;
        return adExists && adIsLoading;
    }

    public void loadAd(final UUID uuid, final String identifier, final URL remoteURL, final File containerDir) {
        Assertions.assertMainThread();

        Log.debug("Requesting load for ad: uuid '" + uuid + "', identifier '" + identifier + "', url '" + remoteURL +
                "', containerDir '" + containerDir.getAbsolutePath() + "'.");


        // Looks up the UUID across all containers, so an ad already on disk or in progress
        // elsewhere is reused rather than downloaded again.
        final Ad existingAd = mAdStates.getExistingAd(uuid);
        boolean adExists = false;
        boolean loading = false;
        Ad currentAd;
        AdState existingAdState = null;
        if (existingAd != null) {
            existingAdState = mAdStates.getState(existingAd.getUuid());
            adExists = AdState.isOrWillBeAvailableOnDisk(existingAdState);
        }

        if (adExists) {
            // A new entry for this container is registered first, so the branches below only
            // decide how it gets filled.
            currentAd = createNewAd(uuid, identifier, remoteURL, containerDir);

            final boolean existingState = existingAdState == AdState.EXISTS;
            final boolean existingContainerSame = existingState && existingAd.getContainerDir().equals(containerDir);
            final boolean existingDownloading = existingAdState == AdState.DOWNLOADING || existingAdState == AdState.COPYING;

            // The existing state decides the path: the same container is reported loaded, another
            // container is copied, in-progress work is deferred, and anything else throws.
            if (existingState && existingContainerSame) {
                // It already exists in the container we want it in. Just mark it as existing.
                Log.debug("Ad already exists in container, marking as existing.");
                mAdStates.setState(AdState.EXISTS, currentAd.getUuid(), currentAd.getContainerDir());
                mAdManager.postOnLoaded(currentAd.getIdentifier(), currentAd.getContainerDir());
            } else if (existingState) {
                // It already exists elsewhere. Copy it.
                Log.debug("Ad already exists in another container, copying.");
                copyExistingAd(existingAd, currentAd);
            } else if (existingDownloading) {
                // It is already downloading or copying. Check again later.
                Log.debug("Ad is still downloading or copying, checking again later.");
                // Replayed by checkForDeferredAds. By then the UUID may be EXISTS, so the replay
                // takes the copy or mark-existing path.
                mDeferredAds.add(currentAd);
            } else {
                // Throws an IllegalStateException, so nothing after this branch runs.
                UnexpectedAdStateThrower.fail(existingAdState, "Unexpected state for existing ad: ");
            }
        } else {
            // No usable copy with this UUID exists, so the entry already tracked for this
            // identifier and container, if any, is reused.
            currentAd = mAdStates.getAd(identifier, containerDir);
            if (currentAd == null) {
                currentAd = createNewAd(uuid, identifier, remoteURL, containerDir);
            } else if (!currentAd.getRemoteURL().equals(remoteURL)) {
                // The remote URL has changed, so we start from scratch.
                Log.debug("URL for ad '" + identifier + "' has changed, deleting and re-downloading.");
                // The old entry and its files are removed before a fresh entry with the new URL is
                // registered.
                performDeleteAd(identifier, containerDir);
                currentAd = createNewAd(uuid, identifier, remoteURL, containerDir);
            }

            // Posted on every path of this branch, even when the ad turns out to be loaded
            // already.
            mAdManager.postOnLoadStarted(currentAd.getIdentifier(), currentAd.getContainerDir());

            final AdState currentState = mAdStates.getState(identifier, containerDir);
            // An EXISTS state is checked against the disk; a download or copy already underway is
            // left alone.
            loading = AdState.isOrWillBeAvailableOnDisk(currentState);
            if (loading) {
                if (currentState == AdState.EXISTS) {
                    // Filesystem verification: the ad directory may have been removed from disk.
                    if (currentAd.getDir().exists()) {
                        mAdManager.postOnLoaded(currentAd.getIdentifier(), currentAd.getContainerDir());
                    } else {
                        // Verification rebuilds AdStates from disk, and downloadAd then sets this
                        // UUID back to DOWNLOADING.
                        verifyAllAds();

                        // Disk verification failed, starting again.
                        downloadAd(currentAd);
                    }
                } else {
                    // It is already downloading or copying.
                    Log.debug("Ad is already downloading or copying.");
                }
            } else {
                downloadAd(currentAd);
            }
        }
    }

    private void downloadAd(final Ad ad) {
        // Set before any disk work, so a concurrent loadAd for the same UUID defers instead of
        // starting a second download.
        mAdStates.setState(AdState.DOWNLOADING, ad.getUuid(), ad.getContainerDir());
        File tempDirectory = ad.getTempDir();

        if (!tempDirectory.exists()) {
            // On failure the entry is dropped and failure is reported, and no download is queued.
            if (!tempDirectory.mkdirs()) {
                Log.error("Could not create temp directory: " + tempDirectory.getAbsolutePath());
                mAdStates.removeAd(ad.getUuid(), ad.getContainerDir());
                mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                return;
            }
        }

        // The zip is named after the UUID, and unzipAd later extracts it into a sibling folder of
        // the same name.
        final File destinationFile = new File(ad.getTempDir(), ad.getUuid() + ".zip");
        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(ad.getRemoteURL(), destinationFile);

        download.setListener(new URLDownload.Listener() {
            // Only the first onCompletion call is acted on; any later one returns at once.
            private boolean mDownloadCompleted = false;

            @Override
            public void onCompletion(final URLDownload download, final boolean success, final Exception exception) {
                if (mDownloadCompleted) {
                    return;
                }

                mDownloadCompleted = true;
                onAdDownloadCompletion(download, success, ad);
            }

            @Override
            public void onDownloadProgress(final URLDownload download) {
                onAdDownloadProgress(download, ad);
            }

            @Override
            public void onStart(final URLDownload download) {
                onAdDownloadStart(download, ad);
            }
        });

        // Callbacks arrive on the main thread, as the assertions in the handlers require.
        mDownloadQueue.queueDownload(download);
    }

    private void onAdDownloadProgress(final URLDownload download, final Ad ad) {
        Assertions.assertMainThread();

        // Progress callbacks double as cancellation points: once the ad has been removed, the
        // download is cancelled and failure is reported.
        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }

        final long totalLength = download.getExpectedTotalContentLength();
        mAdManager.postOnDownloadProgress(ad.getIdentifier(), ad.getContainerDir(), download.getReceivedTotalLength(), totalLength);
    }

    private void onAdDownloadStart(final URLDownload download, final Ad ad) {
        Assertions.assertMainThread();

        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        } else {
            mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());
        }
    }


    /**
     * Cancels the download and returns true when adHasBeenDeleted holds; otherwise it does nothing
     * and returns false.
     */
    private boolean cancelDownloadIfNeeded(final URLDownload download, final Ad ad) {
        final boolean isAdDeleted = adHasBeenDeleted(ad);
        if (isAdDeleted) {
            Log.debug("Ad no longer exists.");
            download.cancel();
        }
        return isAdDeleted;
    }

    private void onAdDownloadCompletion(final URLDownload download, final boolean completed, final Ad ad) {
        Assertions.assertMainThread();

        // A removed ad still ends on the failure path below, after its partly or fully downloaded
        // zip is deleted here.
        final boolean isAdDeleted = adHasBeenDeleted(ad);
        if (isAdDeleted) {
            Log.debug("Ad no longer exists.");
            final File filePathToDelete = download.getDestinationFile();
            if (filePathToDelete == null || !filePathToDelete.delete()) {
                Log.warn("Could not delete ad package.");
            }
        }

        // Both 200 and 206 (partial content) count as a good response; any other code fails the
        // load.
        final boolean validHttpStatus = download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206;

        // Failure and removal both end here. The deferred replay afterwards finds the UUID not on
        // disk and starts fresh downloads.
        if (!completed || !validHttpStatus || isAdDeleted) {
            Log.error("Download from URL '" + download.getURL() + "' failed for ad '" + ad + "'.");
            // The state is kept per UUID: reset, so a deferred entry of this UUID is not left DOWNLOADING.
            mAdStates.setState(AdState.NEW, ad.getUuid(), ad.getContainerDir());
            mAdStates.removeAd(ad.getUuid(), ad.getContainerDir());
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
        } else {
            // The state stays DOWNLOADING until the background unzip finishes, so loads for this
            // UUID keep deferring.
            adDownloaded(ad, download);
        }
    }

    private void adDownloaded(final Ad ad, final URLDownload download) {
        Log.debug("Downloaded file with length: " + download.getReceivedTotalLength());

        // Unzipping is kept off the main thread, and its result is applied to AdStates only
        // through the main handler.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final File filePathToUnzip = download.getDestinationFile();
                if (filePathToUnzip == null) {
                    Log.error("Destination file is null!");
                    return;
                }

                final boolean success = unzipAd(filePathToUnzip, ad);

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            // Only now does getAd return the ad, since it requires EXISTS.
                            mAdStates.setState(AdState.EXISTS, ad.getUuid(), ad.getContainerDir());
                            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                        } else {
                            Log.error("Unzip failed for ad '" + ad + "'.");
                            mAdStates.setState(AdState.NEW, ad.getUuid(), ad.getContainerDir());
                            mAdStates.removeAd(ad.getUuid(), ad.getContainerDir());
                            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                        }

                        // Each finished unzip retries the deferred ads.
                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    private boolean unzipAd(final File filePathToUnzip, final Ad ad) {
        // Files are extracted to tempDir/<uuid> and only moved to the final ad directory once
        // fully prepared.
        Assertions.assertNotMainThread();

        final File tempDirectory = new File(ad.getTempDir(), ad.getUuid().toString());
        final Unzip unzip = new Unzip();
        boolean result = unzip.extract(filePathToUnzip, tempDirectory);
        if (!result) {
            Log.error("Unzipping of ad failed: " + filePathToUnzip);
            return false;
        }

        // Failing to delete the zip is only logged and does not fail the load.
        if (!filePathToUnzip.delete()) {
            Log.error("Could not delete file: " + filePathToUnzip.getName());
        }

        // Add the embedded MRAID file to the unzipped ad.
        result = mAdManager.copyMraid(ad.getUuid().toString(), ad.getTempDir());
        // An MRAID copy failure is logged but does not stop the ad from being moved into place.
        if (!result) {
            Log.error("Could not copy MRAID to " + ad.getTempDir().getPath());
        }

        final File adDirectory = ad.getDir();
        if (adDirectory.exists()) {
            // Making sure the container we want to move to does not exist.
            Log.debug("Ad directory already exists, deleting.");
            // A failed delete is only logged; the rename below decides the result.
            if (!Helpers.deleteDirectory(adDirectory)) {
                Log.error("Could not delete directory: " + adDirectory.getName());
            }
        }

        // Parent directories are created so the rename has a target folder to move into.
        if (!adDirectory.getParentFile().exists()) {
            Log.debug("trying to rename to dir where parent dir does not exist, creating: " + adDirectory.getParentFile());
            if (!adDirectory.getParentFile().mkdirs()) {
                Log.error("Could not create parent dir.");
                return false;
            }
        }

        // File.renameTo reports failure as false rather than throwing, and it can fail on some
        // platforms when the target exists.
        result = tempDirectory.renameTo(adDirectory);
        if (!result) {
            Log.error("Could not move ad from temp to container, failed to rename directory: " + tempDirectory + " to: " + adDirectory);
            return false;
        }

        return true;
    }

    /**
     * Takes a snapshot and clears the list before replaying, because loadAd may add the same ad
     * back to mDeferredAds while the loop runs.
     */
    private void checkForDeferredAds() {
        if (mDeferredAds.isEmpty()) {
            return;
        }

        Log.debug("Deferred ads exist.");
        final List<Ad> deferredAds = new ArrayList<>(mDeferredAds);
        mDeferredAds.clear();
        for (final Ad ad : deferredAds) {
            loadAd(ad.getUuid(), ad.getIdentifier(), ad.getRemoteURL(), ad.getContainerDir());
        }
    }

    /**
     * Asks AdStates to re-check every tracked ad, after getAd or loadAd found an EXISTS ad whose
     * directory is gone.
     */
    private void verifyAllAds() {
        Log.error("Ad state mismatch! Verifying all ad states. This has likely happened because a container directory has been deleted without calling deleteContainer().");
        mAdStates.verifyAllAds();
    }

    /**
     * Registers the ad in AdStates right away, so lookups by identifier, container or UUID find it
     * immediately.
     */
    private Ad createNewAd(final UUID uuid, final String identifier, final URL remoteURL, final File containerDirectory) {
        final Ad ad = new Ad(uuid, identifier, remoteURL, containerDirectory);
        mAdStates.add(ad);
        return ad;
    }

    /**
     * The source container is marked before the copy is queued, so deleteContainer cannot remove
     * it mid-copy.
     */
    private void copyExistingAd(final Ad adToCopy, final Ad currentAd) {
        mBlockingContainerDirs.add(adToCopy.getContainerDir());

        Log.debug("Copying ad from '" + adToCopy.getContainerDir() + "' to '" + currentAd.getContainerDir() + "'...");

        // COPYING makes further loads of this UUID defer and makes isLoadingAd return true.
        mAdStates.setState(AdState.COPYING, currentAd.getUuid(), currentAd.getContainerDir());
        mAdManager.postOnLocalCopyStarted(currentAd.getIdentifier(), currentAd.getContainerDir());

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean success = performAdCopy(adToCopy, currentAd);

                // Cleared on the background thread right after the copy, before the result reaches
                // the main thread. Copies queued behind it keep their own marks.
                mBlockingContainerDirs.remove(adToCopy.getContainerDir());
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the ad was removed during the copy, no state is set and no callback
                        // is sent; only the deferred ads are replayed.
                        if (adHasBeenDeleted(currentAd)) {
                            checkForDeferredAds();
                            return;
                        } else if (success) {
                            mAdStates.setState(AdState.EXISTS, currentAd.getUuid(), currentAd.getContainerDir());
                            mAdManager.postOnLoaded(currentAd.getIdentifier(), currentAd.getContainerDir());
                        } else {
                            Log.error("Local copy failed for ad '" + currentAd + "'.");
                            mAdStates.setState(AdState.NEW, currentAd.getUuid(), currentAd.getContainerDir());
                            mAdManager.postOnLoadFailed(currentAd.getIdentifier(), currentAd.getContainerDir());
                        }
                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    /**
     * Deletes the target directory on failure so a half-copied ad is not left behind.
     */
    private static boolean performAdCopy(final Ad source, final Ad target) {
        Assertions.assertNotMainThread();
        final boolean success = Helpers.copyDirectory(source.getDir(), target.getDir());
        if (!success) {
            Log.error("Error while copying '" + source.getDir().getPath() + "' to '" + target.getDir().getPath() + "', deleting target.");
            boolean deleted = Helpers.deleteDirectory(target.getDir());
            if (!deleted) {
                Log.error("Could not delete '" + target.getDir().getPath() + "'.");
            }
        }
        return success;
    }

    public void deleteAd(final String identifier, final File containerDirectory) {
        Assertions.assertMainThread();
        performDeleteAd(identifier, containerDirectory);
    }

    private void performDeleteAd(final String identifier, final File containerDirectory) {
        Log.debug("Deleting ad '" + identifier + "' from container: " + containerDirectory.getPath());

        // removeAd returns the ad directory to delete. Per the log below, null means another ad
        // with the same UUID still uses it, so the files are kept.
        final File adFile = mAdStates.removeAd(identifier, containerDirectory);
        if (adFile != null) {
            final Runnable deletionRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!adFile.exists()) {
                        Log.warn("No ad with identifier '" + identifier + "' found in container: " + containerDirectory.getPath());
                        return;
                    }

                    final boolean deleted = Helpers.deleteDirectory(adFile);
                    if (deleted) {
                        Log.debug("Ad '" + identifier + "' deleted.");
                    } else {
                        Log.error("Could not delete " + adFile.getPath());
                    }
                }
            };
            // Runs after any unzip or copy already posted to the background thread, because that
            // thread runs tasks in order.
            mBackgroundThreadHandler.post(deletionRunnable);
        } else {
            Log.debug("Ad with the same UUID still exists in the container.");
        }
    }

    /**
     * Blocks the calling thread until no copy reads from this container. It still returns on the
     * main thread because the mark is cleared on the background thread.
     */
    public void deleteContainer(final File containerDirectory) {
        waitUntilContainerIsFree(containerDirectory);
        mAdStates.removeContainer(containerDirectory);
    }

    /**
     * A newer ad with the same identifier and container but a different UUID does not count as
     * deleted, unless this UUID's state is DELETED.
     */
    private boolean adHasBeenDeleted(final Ad ad) {
        final Ad potentiallyNewerAd = mAdStates.getAd(ad.getIdentifier(), ad.getContainerDir());
        final AdState newerAdState = mAdStates.getState(ad.getUuid());

        return potentiallyNewerAd == null || newerAdState == AdState.DELETED;
    }

    /**
     * Polls every 100 ms. An interrupt is logged and the wait continues, since the loop exits only
     * once the container is free.
     */
    private void waitUntilContainerIsFree(final File containerDirectory) {
        while (true) {
            if (!mBlockingContainerDirs.contains(containerDirectory)) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (final InterruptedException exception) {
                Log.error(exception);
            }
        }
    }
}
