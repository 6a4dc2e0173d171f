/*
 * Drives the loading of one issue: it fetches the metadata XML and the archive tar at the same
 * time, then passes both to an IssueProcessor, which also reports the issue's ad download, and
 * tells one Listener about each stage. Four flags (archive, metadata, ads, processed) and the live
 * helper objects gate the check methods, so whichever event finishes last triggers the
 * ready-to-open, download-complete and success notifications. State moves from INITIALIZED through
 * DOWNLOADING and PROCESSING to PROCESSED, and clearState returns it to INITIALIZED, which
 * startDownload, continueDownload and continueProcessing each assert. Archive download callbacks
 * assert the main thread, metadata results pass through the file system executor, and failures are
 * posted to the main thread, while mCancelled makes late callbacks return early. setListener has
 * to be called before any start method, because callbacks use the listener without a null check.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.reader.TarKeyStore;
import fi.selbenix.editions.reader.model.Issue;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IssueLoadContext {

    private AdManager mAdManager;

    /**
     * Set only by cancel and cleared by each start or continue method; callbacks and posted
     * runnables check it and drop their results once it is set.
     */
    boolean mCancelled;

    /**
     * Ad byte count as last reported by the issue processor; updateDownloadBytes adds it to the
     * archive figures only when it is positive.
     */
    private long mAdBytesDownloaded;

    private long mAdBytesExpected;

    /**
     * Set when the processor reports that its ad download finished; only startDownload clears it.
     */
    private boolean mAdsDownloaded;

    private long mArchiveBytesDownloaded;

    private boolean mArchiveDownloaded;

    private URL mArchiveURL;

    /**
     * Expected archive length; zero or negative means unknown, and the download's content length
     * then fills it in.
     */
    private long mArchiveDownloadSize;

    /**
     * When set, the key and IV stored for this issue ID in the TarKeyStore are passed to the
     * processor.
     */
    private boolean mArchiveDataNeedsProcessing;

    /**
     * Bytes the archive download already had before resuming, as given with its response;
     * notifyDownloadProgressed uses it to choose the progress baseline.
     */
    private long mBytesDownloadedBeforeResume;

    /**
     * Baseline subtracted from reported progress so the listener sees counts from where real
     * progress began; -1 means not chosen yet, and startOrContinueDownload resets it to -1.
     */
    private long mByteCountAtStartOfTellingRealProgress;

    File mAdsContainerDir;

    /**
     * Elapsed-realtime of the first archive response, set only while still zero; progress stays
     * indeterminate for 1.5 seconds after it.
     */
    private long mFirstDownloadResponseTime;

    private File mDownloadDestinationDirectory;

    private File mExtractionDirectory;

    Executor mBackgroundExecutor;

    Executor mFileSystemExecutor;

    /**
     * Created only after the archive download succeeds, or by continueProcessing, and nulled after
     * processing succeeds; while non-null, checkDidSucceed cannot pass.
     */
    private IssueProcessor mIssueProcessor;

    private boolean mIssueProcessed;

    /**
     * Non-null while the archive download runs; nulled on success or failure.
     */
    private IssueDownload mIssueDownload;

    /**
     * Non-null while the metadata download runs; nulled once its result is handled.
     */
    private MetadataDownload mMetadataDownload;

    private float mProcessingProgress;

    Handler mMainThreadHandler;

    private IUrlDownloadQueue mUrlDownloadQueue;

    private boolean mMetadataDownloaded;

    private URL mMetadataURL;

    private long mMetadataDownloadSize;

    int mMetadataVersion;

    boolean mMetadataNeedsProcessing;

    File mPartialIssueJSONPath;

    File mMetadataXMLPath;

    Issue mMetadataIssue;

    /**
     * Issue from the processor, set early by its ready-to-open callback or on success; clearState
     * nulls it.
     */
    private Issue mProcessedIssue;

    private State mState;

    int mArchiveVersion;

    private long mTotalBytesDownloaded;

    /**
     * Computed by updateDownloadBytes; -1 when neither the archive size nor the ad size is known.
     */
    private long mTotalBytesExpected;

    String mIssueID;

    Listener mListener;

    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    private final TarKeyStore mTarKeyStore;

    /**
     * Keeps the ready-to-open notification to at most one post per start; each start or continue
     * method resets it.
     */
    private boolean mHasNotifiedOfIssueReadyToBeOpened;

    /**
     * The download writes into Archive.tar in the download directory, and it is renamed to
     * mTarFile only after the download succeeds and its size checks pass.
     */
    private final File mDownloadDestinationFile;

    private final File mTarFile;

    public interface Listener {
        void issueLoadContextMetadataDownloaded(IssueLoadContext context);

        void issueLoadContextReceivedResponse(IssueLoadContext context, boolean continuingDownload, long bytesBeforeResume);

        void issueLoadContextStartedDownload(IssueLoadContext context);

        void issueLoadContextResumedDownload(IssueLoadContext context);

        void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext context, long requiredArchiveDownloadSize);

        /**
         * Both values are -1 while progress should show as indeterminate; otherwise they are
         * counted from the baseline chosen in notifyDownloadProgressed.
         */
        void issueLoadContextProgressedDownload(IssueLoadContext context, long bytesDownloaded, long bytesTotal);

        void issueLoadContextProgressedProcessing(IssueLoadContext context, float progress);

        void issueLoadContextIssueReadyToBeOpened(IssueLoadContext context, Issue issue);

        void issueLoadContextLoadSucceeded(IssueLoadContext context);

        void issueLoadContextLoadFailed(IssueLoadContext context, Exception exception);

        void issueLoadContextLoadCancelled(IssueLoadContext context);

        void issueLoadContextDownloadComplete(IssueLoadContext context);

        void issueLoadContextFinishedExtracting(IssueLoadContext context);

        void issueLoadContextFinishedProcessing(IssueLoadContext context, Issue issue, byte[] partialIssueData, boolean isLastPartialIssue);

        /**
         * Supplies the DataProcessor for metadata that needs processing; the only call in this
         * class passes false for archiveFilePresent.
         */
        DataProcessor issueLoadContextDataProcessor(IssueLoadContext context, boolean archiveFilePresent);
    }

    /**
     * clearState sets INITIALIZED again after success, failure or cancel, and cancel acts only in
     * DOWNLOADING and PROCESSING.
     */
    public enum State {
        INVALID,
        INITIALIZED,
        DOWNLOADING,
        PROCESSING,
        PROCESSED
    }

    /**
     * Stores the inputs and creates the ads and download directories when they are missing,
     * throwing AssertionError if mkdirs fails; nothing is fetched until a start or continue method
     * is called.
     */
    public IssueLoadContext(AdManager adManager, String issueID, URL archiveURL, long archiveDownloadSize, int archiveVersion, boolean archiveDataNeedsProcessing, URL metaDownloadURL, long metaDownloadSize, int metadataVersion, boolean metadataNeedsProcessing, File metadataXMLPath, File partialIssueJSONPath, File downloadDestinationDirectory, File extractionDirectory, File adsContainerDir, File tarFile, IUrlDownloadQueue downloadQueue, Executor fsExecutor, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener, TarKeyStore tarKeyStore) {
        mAdManager = adManager;
        mIssueID = issueID;
        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveVersion = archiveVersion;
        mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;
        mMetadataURL = metaDownloadURL;
        mMetadataDownloadSize = metaDownloadSize;
        mMetadataVersion = metadataVersion;

        mMetadataNeedsProcessing = metadataNeedsProcessing;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;

        mDownloadDestinationDirectory = downloadDestinationDirectory;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDir;
        mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");
        mTarFile = tarFile;
        mUrlDownloadQueue = downloadQueue;
        mFileSystemExecutor = fsExecutor;
        mState = State.INITIALIZED;
        // Each context has its own single-thread executor, which is passed to the metadata
        // download. Its thread ends when idle, as the context is never shut down.
        mBackgroundExecutor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Used to move failures and ready-to-open notifications onto the main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        if (!mAdsContainerDir.exists() && !mAdsContainerDir.mkdirs()) {
            throw new AssertionError("unable to create ads container directory: " + mAdsContainerDir);
        }
        if (!mDownloadDestinationDirectory.exists() && !mDownloadDestinationDirectory.mkdirs()) {
            throw new AssertionError("unable to create download directory: " + mDownloadDestinationDirectory);
        }
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mTarKeyStore = tarKeyStore;
    }

    /**
     * Success needs all four flags set and all three helpers released, and each helper's field is
     * nulled on its own success, so this is called after archive success, ad finish and processor
     * success, and only the call that comes last can pass. clearState runs before the listener, so
     * the context is already back in INITIALIZED when it is told.
     */
    private void checkDidSucceed() {
        if (mArchiveDownloaded && mMetadataDownloaded && mAdsDownloaded && mIssueProcessed) {
            if (mIssueDownload == null && mMetadataDownload == null && mIssueProcessor == null) {
                clearState();

                Log.info("Load succeeded.");

                mListener.issueLoadContextLoadSucceeded(this);
            }
        }
    }

    /**
     * It keeps no flag of its own, so it notifies on every call made while all three flags are
     * set; it is called after metadata success, archive success and ad finish.
     */
    final void checkNotifyingDownloadComplete() {
        if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded) {
            mListener.issueLoadContextDownloadComplete(this);
        }
    }

    /**
     * The flag is set before posting so a second call cannot post again.
     */
    final void checkNotifyingIssueReadyToBeOpened() {
        if (mArchiveDownloaded && mMetadataDownloaded && mProcessedIssue != null && mAdsDownloaded && !mHasNotifiedOfIssueReadyToBeOpened) {
            mHasNotifiedOfIssueReadyToBeOpened = true;
            // The issue is captured now because clearState may null mProcessedIssue before the
            // post runs, and mCancelled is checked again inside because cancel may come in
            // between.
            final Issue issue = mProcessedIssue;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCancelled) {
                        mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
                    }
                }
            });
        }
    }

    /**
     * The processor exists only after the archive download, so this is called after both metadata
     * success and archive success, and whichever of the two comes second begins processing.
     */
    final void checkStartingIssueProcessor() {
        if (mMetadataDownloaded && mProcessedIssue == null && mIssueProcessor != null && !mIssueProcessor.hasBegunProcessing()) {
            if (mIssueProcessor != null) {

                // key and iv stay null when the archive needs no processing or the store has no
                // entry for this issue ID.
                String key = null, iv = null;
                if (mArchiveDataNeedsProcessing) {
                    TarKeyStore.Values values = mTarKeyStore.get(mIssueID);
                    if (values != null) {
                        key = values.getKey();
                        iv = values.getIv();
                    }
                }

                mIssueProcessor.beginProcessing(key, iv);
            }
        } else {
            // Otherwise it only logs, and the logged value is false when there is no processor.
            Log.verbose("mIssueProcessor already processing, not starting, processing: %s ", mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false);
        }
    }

    /**
     * Cancels and drops each live helper and returns to INITIALIZED; the flags and mCancelled are
     * left unchanged, so each start method resets those itself.
     */
    private void clearState() {
        mState = State.INITIALIZED;
        mProcessedIssue = null;
        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
            mMetadataDownload = null;
        }
        if (mIssueDownload != null) {
            mIssueDownload.cancel();
            mIssueDownload = null;
        }
        if (mIssueProcessor != null) {
            mIssueProcessor.cancel();
            mIssueProcessor = null;
        }
    }

    /**
     * Failures can come from the file system executor or from processor callbacks, so calls from
     * another thread are posted to the main thread, and calls already on it run at once.
     */
    final void failedWithError(final Exception e) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    failedWithErrorInternal(e);
                }
            });
        } else {
            failedWithErrorInternal(e);
        }

    }

    /**
     * Returns early after cancel, so no failure callback follows the cancel callback; e may be
     * null, and the log then shows an empty message while the listener receives the same null.
     */
    private void failedWithErrorInternal(Exception e) {
        Assertions.assertMainThread();

        if (mCancelled) {
            return;
        }

        Log.error("Download for issue failed with error '" + (e != null ? e.getMessage() : "") + "'");

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }

        clearState();

        mListener.issueLoadContextLoadFailed(this, e);
    }

    /**
     * The argument is true for incremental byte updates and false for the reports after archive
     * success or ad finish, which never take the indeterminate branch.
     */
    private void notifyDownloadProgressed(boolean isUpdatedDownloadNotification) {
        if (mCancelled) {
            return;
        }

        updateDownloadBytes();

        long bytesDownloaded;
        long bytesInTotal;

        // The size counts as unknown when the expected archive size is zero or negative.
        boolean isDownloadSizeUnknown = getExpectedArchiveDownloadSize() <= 0;

        boolean isAdDownloadStarted = getAdBytesDownloaded() > 0;

        // 1 MB
        boolean isBelowOneMegabyte = mArchiveBytesDownloaded < 1048576L;
        // Integer percent is used, e.g. 90,000 of 10,000,000 bytes gives 90,000*100/10,000,000 =
        // 0, which is below one percent; no known total counts as below too.
        boolean isBelowOnePercent = (mTotalBytesExpected <= 0 || (mArchiveDownloadSize > 0 && (mArchiveBytesDownloaded * 100 / mArchiveDownloadSize) < 1));

        boolean isDownloadStartedRecently = SystemClock.elapsedRealtime() - mFirstDownloadResponseTime < 1500;

        // An update with under 1 MB of archive reports -1 and -1, i.e. indeterminate, while the
        // size is unknown, or within 1.5 s of the first response, or while no ad bytes have
        // arrived and the archive is under one percent.
        if (isUpdatedDownloadNotification && isBelowOneMegabyte && (isDownloadSizeUnknown || isDownloadStartedRecently || (!isAdDownloadStarted && isBelowOnePercent))) {

            bytesDownloaded = -1;
            bytesInTotal = -1;

        } else {
            // The baseline is chosen once per start: on an update it is the bytes received beyond
            // the pre-resume count at that moment, clamped to 0 if negative; on a final report it
            // is the pre-resume count.
            if (mByteCountAtStartOfTellingRealProgress < 0) {
                if (isUpdatedDownloadNotification) {
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;
                    if (mByteCountAtStartOfTellingRealProgress < 0) {
                        Log.error("Invalid byteCountAtStartOfTellingRealProgress " + mByteCountAtStartOfTellingRealProgress + ". totalBytesDownloaded " + mTotalBytesDownloaded + ", bytesDownloadedBeforeResume " + mBytesDownloadedBeforeResume + ".");
                        mByteCountAtStartOfTellingRealProgress = 0;
                    }
                } else {
                    mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
                }

                // Stepping back by one keeps bytesInTotal at 1 rather than 0 when the baseline
                // reaches the full total.
                if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected && mTotalBytesExpected > 0) {
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesExpected - 1;
                }
            }

            // Example: expected 10,000,000, pre-resume 4,000,000, first real update at 5,000,000
            // gives baseline 1,000,000, so 4,000,000 of 9,000,000 is reported, and at 10,000,000
            // it reports 9,000,000 of 9,000,000.
            if (mTotalBytesExpected > 0) {
                bytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                bytesInTotal = mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress;
            } else {
                bytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                bytesInTotal = -1;
            }
        }

        mListener.issueLoadContextProgressedDownload(this, bytesDownloaded, bytesInTotal);
    }

    private void notifyProcessingProgressed() {
        mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
    }

    private void startMetadataDownload() {
        // Metadata is fetched through this context's own background executor while the archive
        // download uses the file system executor.
        mMetadataDownload = new MetadataDownload(mUrlDownloadQueue, mBackgroundExecutor);
        mMetadataDownload.setListener(new MetadataDownload.Listener() {
            @Override
            public DataProcessor metadataDownloadDataProcessor(MetadataDownload download) {
                // Only metadata that needs processing (is encrypted) gets a processor.
                return mMetadataNeedsProcessing ? mListener.issueLoadContextDataProcessor(IssueLoadContext.this, false) : null;
            }

            // Metadata progress is not forwarded, so only archive and ad bytes reach the listener.
            @Override
            public void metadataDownloadProgressed(MetadataDownload download, long downloadedLength, long totalLength) {
            }

            @Override
            public void metadataDownloadDidFailWithError(MetadataDownload download, final Exception e) {
                // Metadata results are handled on the file system executor. The listener and check
                // methods run on the main thread.
                mFileSystemExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (mCancelled) {
                            return;
                        }

                        mMetadataDownload = null;

                        IssueLoadContext.this.failedWithError(e);
                    }
                });
            }

            @Override
            public void metadataDownloadDidSucceed(MetadataDownload download, final byte[] xmlData, final Issue issue) {

                // The XML is written to disk on the file system executor, then the state changes
                // are posted to the main thread; both steps check mCancelled again, since cancel
                // may come between them.
                mFileSystemExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (mCancelled) {
                            return;
                        }

                        // The processed XML is kept for the issue processor, which parses it
                        // again when processing is continued later without a new download.
                        if (!Helpers.saveBytesToDisk(mMetadataXMLPath, xmlData)) {
                            // A failed save releases the helper and fails the whole load.
                            mMetadataDownload = null;
                            IssueLoadContext.this.failedWithError(new Exception("Could not save metadata to '" + mMetadataXMLPath + "'"));
                            return;
                        }

                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCancelled) {
                                    return;
                                }

                                // Releasing the helper here lets a later checkDidSucceed pass;
                                // then the processor is begun if the archive already arrived.
                                mMetadataDownload = null;
                                mMetadataDownloaded = true;
                                mMetadataIssue = issue;
                                mMetadataIssue.setAdsContainerPath(mAdsContainerDir);

                                mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);

                                checkStartingIssueProcessor();
                                checkNotifyingIssueReadyToBeOpened();
                                checkNotifyingDownloadComplete();
                            }
                        });
                    }
                });

            }

            @Override
            public void metadataDownloadDidStart(MetadataDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                // The metadata start is reported as a fresh response with no resumed bytes.
                mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, false, 0);
            }
        });
        mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize);
    }

    private void startOrContinueDownload(final boolean startProcessingImmediately) {
        // A live helper means a load is already running; the assertion fires and nothing is
        // changed.
        if (mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null) {
            Assertions.assertFalse("Internal object exists");
            return;
        }
        mArchiveDownloaded = false;
        // The sentinel makes the next progress report choose a new baseline.
        mByteCountAtStartOfTellingRealProgress = -1;
        // startDownload and continueDownload both clear this flag first, so the metadata is
        // fetched again on each of them.
        if (!mMetadataDownloaded) {
            startMetadataDownload();
        }
        mIssueDownload = new IssueDownload(mUrlDownloadQueue, mFileSystemExecutor, mArchiveURL, mDownloadDestinationFile, mArchiveDownloadSize);
        mCancelled = false;

        mIssueDownload.setListener(new IssueDownload.Listener() {

            @Override
            public void issueDownloadBytesReceived(IssueDownload download, long totalBytesReceived, long expectedContentLength) {
                Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", totalBytesReceived, expectedContentLength);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // The server's length is taken only when no expected size was given.
                if ((expectedContentLength > 0) && (getExpectedArchiveDownloadSize() <= 0)) {
                    mArchiveDownloadSize = expectedContentLength;
                }

                mArchiveBytesDownloaded = totalBytesReceived;

                notifyDownloadProgressed(true);
            }

            @Override
            public void issueDownloadDidFailWithError(IssueDownload download, Exception e) {
                Log.warn("issueDownloadDidFail", e);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }
                //Net Download Fail
                mIssueDownload = null;

                failedWithError(e);
            }

            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload download) {
                Assertions.assertMainThread();

                // After the existing partial file has been handled, the download resumes unless
                // the load was cancelled or processing already finished.
                if (!mCancelled && mState != State.PROCESSED) {
                    mIssueDownload.continueDownload();
                }
            }

            @Override
            public void issueDownloadDidStart(final IssueDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                // startProcessingImmediately is true only from continueDownload, so it tells a
                // resumed download from a fresh one.
                if (startProcessingImmediately) {
                    mListener.issueLoadContextResumedDownload(IssueLoadContext.this);
                } else {
                    mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
                }
            }

            @Override
            public void issueDownloadDidSucceed(IssueDownload download) {
                Log.info("Download succeed for URL %s", mArchiveURL);
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                //File Download End

                mArchiveDownloaded = true;
                // Releasing the helper before the checks below lets checkDidSucceed pass later.
                mIssueDownload = null;
                mState = State.PROCESSING;

                long downloadedLength = download.getTotalDownloadedLength();
                // A positive length that differs from a known expected size fails, e.g. 9,999,000
                // against 10,000,000; failures go through issueDownloadDidFailWithError, which
                // releases the helper and calls failedWithError.
                if (downloadedLength > 0 && mArchiveDownloadSize > 0 && downloadedLength != mArchiveDownloadSize) {
                    String error = ("Downloaded archive size doesn't match expected size: " + downloadedLength + " != " + mArchiveDownloadSize + ".");
                    Log.error(error);
                    issueDownloadDidFailWithError(download, new Exception(error));
                    return;
                }

                // A zero or negative length fails even when no size was expected, and is also sent
                // as an error report.
                if (downloadedLength <= 0) {
                    String error = ("Download archive size <= 0: " + downloadedLength);
                    Log.error(error);
                    issueDownloadDidFailWithError(download, new Exception(error));
                    RichieErrorReporting.INSTANCE.sendErrorReport(error);
                    return;
                }

                // The processor reads mTarFile, so the archive has to be moved there before
                // processing starts; a failed rename fails the load.
                if (!mDownloadDestinationFile.renameTo(mTarFile)) {
                    String error = "Could not move downloaded tar file to destination file";
                    Log.error(error);
                    issueDownloadDidFailWithError(download, new Exception(error));
                    RichieErrorReporting.INSTANCE.sendErrorReport(error);

                    return;
                }

                mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);


                // The processor is created, begun if the metadata is already in, then the
                // readiness, final progress, download-complete and success checks run in turn.
                startProcessing();
                checkStartingIssueProcessor();
                checkNotifyingIssueReadyToBeOpened();
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkDidSucceed();
            }

            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload download, long contentLength) {
                Log.debug("required content length received: %d", contentLength);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Only exactly -1 counts as unknown here, while other checks treat any value up to
                // zero as unknown; the listener gets the size kept either way.
                if (mArchiveDownloadSize == -1) {
                    mArchiveDownloadSize = contentLength;
                }

                mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
            }

            @Override
            public void issueDownloadReceivedResponse(IssueDownload download, boolean downloadContinued, long bytesDownloadedBeforeResume) {
                Log.verbose("issue download received response, resumed: %s", downloadContinued, bytesDownloadedBeforeResume);
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                // The first response time is kept across later resumes of this context.
                if (mFirstDownloadResponseTime <= 0) {
                    mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
                }
                mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
                mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, downloadContinued, bytesDownloadedBeforeResume);
            }

        });

        mState = State.DOWNLOADING;
        IssueDownload issueDownload = mIssueDownload;
        // A fresh start downloads from the beginning; otherwise the existing file is processed
        // first, and when that cannot start the download continues directly.
        if (!startProcessingImmediately) {
            issueDownload.startDownload();
        } else if (!issueDownload.startProcessingExistingFile()) {
            mIssueDownload.continueDownload();
        }
    }

    private void startProcessing() {
        // The processor works from the saved metadata XML, the partial issue JSON, the extraction
        // and ads directories and the tar file; it does not begin until
        // checkStartingIssueProcessor supplies key and IV.
        mIssueProcessor = new IssueProcessor(mAdManager, mMetadataXMLPath, mPartialIssueJSONPath, getExtractionDirectory(), mAdsContainerDir, mTarFile, mCommonBitmapManagerInfoLoadListener);

        mIssueProcessor.setListener(new IssueProcessor.Listener() {
            @Override
            public void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception e) {
                Log.error("IssueProcessor.Listener onIssueProcessorFailure", e);
                IssueLoadContext.this.failedWithError(e);
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress) {
                Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + ((int) (progress * 100)) + "%");

                mProcessingProgress = progress;
                notifyProcessingProgressed();
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long downloadedBytes, long expectedBytes) {
                // Ad progress goes through the same indeterminate rules as archive progress, as an
                // update.
                mAdBytesDownloaded = downloadedBytes;
                mAdBytesExpected = expectedBytes;
                notifyDownloadProgressed(true);
            }

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor) {
                Log.info("IssueProcessor.Listener AdDownloadFinish");

                // Count all expected ad bytes as downloaded once the ad download has finished.
                mAdBytesDownloaded = mAdBytesExpected;
                mAdsDownloaded = true;
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkNotifyingIssueReadyToBeOpened();
                checkDidSucceed();
            }

            @Override
            public void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue) {
                Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");

                // The ready-to-open notification still waits until the archive, metadata and ads
                // flags are set.
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();
            }

            @Override
            public void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] partialIssueData, boolean isLastPartialIssue) {
                Log.info("onIssueProcessorSuccess");
                mState = State.PROCESSED;
                mIssueProcessed = true;
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();

                mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, issue, partialIssueData, isLastPartialIssue);
                // The processor is released after the listener call so that checkDidSucceed can
                // pass.
                mIssueProcessor = null;
                checkDidSucceed();
            }
        });


    }

    /**
     * Example: archive 8,000,000 of 8,000,000 and ads 1,000,000 of 2,000,000 give 9,000,000
     * downloaded of 10,000,000 expected; values of zero or less are left out of both sums.
     */
    private void updateDownloadBytes() {
        long downloadSize = mArchiveDownloadSize > 0 ? mArchiveDownloadSize : 0;
        if (mAdBytesExpected > 0) {
            downloadSize += mAdBytesExpected;
        }
        mTotalBytesExpected = (downloadSize > 0) ? downloadSize : -1;

        long downloadedBytes = mArchiveBytesDownloaded > 0 ? mArchiveBytesDownloaded : 0;
        if (mAdBytesDownloaded > 0) {
            downloadedBytes += mAdBytesDownloaded;
        }
        mTotalBytesDownloaded = downloadedBytes;
    }

    /**
     * In INITIALIZED or PROCESSED nothing happens and no cancel callback is sent; after success
     * clearState has already set INITIALIZED, so a late cancel is ignored.
     */
    public void cancel() {
        if (mState != State.PROCESSED && mState != State.INITIALIZED) {
            mCancelled = true;
            clearState();

            mListener.issueLoadContextLoadCancelled(this);
        }
    }

    /**
     * Resumes from the partial archive on disk and fetches the metadata again; the ads flag is not
     * reset here.
     */
    public void continueDownload() {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mCancelled = false;
        mMetadataDownloaded = false;
        mArchiveDownloaded = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;
        this.startOrContinueDownload(true);
    }

    /**
     * Treats both downloads as done and processes the saved metadata XML and tar file without
     * fetching; processing begins at once because the metadata flag is set, and success still
     * needs the ads finish from the processor.
     */
    public void continueProcessing() {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mCancelled = false;
        mArchiveDownloaded = true;
        mMetadataDownloaded = true;
        mHasNotifiedOfIssueReadyToBeOpened = false;
        mState = State.PROCESSING;
        startProcessing();
        checkStartingIssueProcessor();
    }

    public long getAdBytesDownloaded() {
        return mAdBytesDownloaded;
    }

    public long getExpectedArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    public File getExtractionDirectory() {
        return mExtractionDirectory;
    }

    public String getIssueID() {
        return mIssueID;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isDownloading() {
        return mState == State.DOWNLOADING;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Clears every download flag, including the ads flag, and starts both downloads from the
     * beginning.
     */
    public void startDownload() {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mMetadataDownloaded = false;
        mAdsDownloaded = false;
        mArchiveDownloaded = false;
        mCancelled = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(false);
    }
}
