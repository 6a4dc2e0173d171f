/*
 * Drives one issue's content on disk through downloading, extraction, processing and preparation
 * for presentation. Each start method checks the state, captures a handler for the calling
 * thread's looper, snapshots the external load state into an internal clone, and asks the factory
 * for an IssueLoadContext whose file paths all lie under the base path. Load events come back
 * through the post methods, which forward to the LoadDelegate unless the object has been
 * invalidated. saveState writes the internal snapshot to state.json, and loadMetadata reads it
 * back into the external state. Preparation loads the Issue on the file-system executor, returns
 * to the callback handler, builds an IssueViewModel and notifies every pending
 * PreparationListener.
 */
package fi.selbenix.editions.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.InternalAccessor;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.reader.editions.EditionsReaderActivity;
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration;
import fi.selbenix.editions.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.editions.reader.loading.DataProcessor;
import fi.selbenix.editions.reader.loading.Factory;
import fi.selbenix.editions.reader.loading.IssueLoadContext;
import fi.selbenix.editions.reader.loading.TarIndex;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.SlotAdProcessor;
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryIssue
{
    /**
     * Supplies the per-issue key and IV for reading the tar archive; createTarIndex looks it up by
     * mIssueID.
     */
    final TarKeyStore mTarKeyStore;

    /**
     * Handler for the looper of the thread that last started a download, processing or
     * preparation; results of file-system work are posted back through it.
     */
    Handler mCallbackHandler;
    /**
     * The active load, or null when idle; cancel and invalidate null it, and queued runnables
     * compare against it by identity to drop results of a replaced load.
     */
    IssueLoadContext mLoadContext;
    LoadDelegate mLoadDelegate;

    private AdManager mAdManager;
    private Factory mFactory;

    File mBasePath;
    String mIssueID;
    Executor mFileSystemExecutor;

    /**
     * The state callers see; invalidate sets it to null, which is why public methods test
     * mInvalidated before touching it.
     */
    LoadState mExternalState;
    /**
     * Clone of the external state taken at each start; stateJSONRepresentation serializes from it,
     * and cancel and invalidate clear it through the file-system executor.
     */
    LoadState mInternalState;

    private EditionsReaderConfiguration mEditionsReaderConfiguration;
    IssueRenderingLifecycle mIssueRenderingLifecycle;

    /**
     * Volatile because the flag is read by runnables that run after invalidate, possibly on other
     * threads.
     */
    volatile boolean mInvalidated;

    /// Parameters of the current download, also persisted in the state file.
    private URL mArchiveURL;
    private URL mMetadataURL;
    private String mVariantName;
    private boolean mDataNeedsProcessing;

    /**
     * This is set once issue model preparation for presentation has ended.
     */
    private boolean mIsPreparedForPresentation;

    /**
     * Listeners for issue model preparation waiting to be notified. If non-null, preparation is
     * ongoing.
     */
    Set<PreparationListener> mPendingPreparationListeners;

    /**
     * Loaded issue model; set either by preparation or by the load listener when mandatory pages
     * are processed.
     */
    Issue mIssue;
    private IssueViewModel mIssueViewModel;

    public interface LoadDelegate
    {
        /*
            Called when a download has started.
         */
        void libraryIssueStartedDownload(LibraryIssue license);

        /*
            Called when a download has progressed.
         */
        void libraryIssueDownloadProgressed(
                LibraryIssue license,
                long currentBytes,
                long totalBytes);

        /*
            Called when a download has completed.
         */
        void libraryIssueDownloadCompleted(LibraryIssue license);

        /*
            Called when we resume a download after we've already stopped.
         */
        void libraryIssueResumedDownload(LibraryIssue license);

        /*
            Called when we receive the response of a download
         */
        void libraryIssueReceivedResponse(
                LibraryIssue license,
                boolean resumable,
                long totalBytes);

        /*
            Called when the required archive download size has been received.
         */
        void libraryIssueReceivedRequiredArchiveDownloadSize(
                LibraryIssue libraryIssue,
                long requiredArchiveDownloadSize);

        /*
            Asks for the data processor to use for the library issue.
         */
        DataProcessor dataProcessorForLibraryIssue(
                LibraryIssue libraryIssue,
                boolean hasUnprocessedAdPages);

        /*
            Called when a download has been canceled.
         */
        void libraryIssueLoadCancelled(LibraryIssue license);

        /*
            Called on succesful load completion.
         */
        void libraryIssueLoadSucceeded(LibraryIssue libraryIssue);

        /*
            Called Issue model preparation for presentation can now begin.
         */
        void libraryIssueReadyForPresentationPreparation(LibraryIssue license);

        /*
            Called when processing has finished.
         */
        void libraryIssueFinishedProcessing(LibraryIssue libraryIssue);

        /*
            Called when a download has failed.
         */
        void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception e);
    }

    /**
     * Only issueId, basePath, factory and fileSystemExecutor are checked; the ad manager,
     * rendering lifecycle, configuration and key store are stored as given. The state starts as
     * INITIALIZED with a download speed of -1.
     */
    public LibraryIssue(
            String issueId,
            File basePath,
            AdManager adManager,
            Factory factory,
            Executor fileSystemExecutor,
            IssueRenderingLifecycle issueRenderingLifecycle,
            EditionsReaderConfiguration editionsReaderConfiguration,
            TarKeyStore tarKeyStore)
    {
        if (issueId == null) {
            throw new IllegalArgumentException("issueID must not be null");
        }
        if (basePath == null) {
            throw new IllegalArgumentException("basePath must not be null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        if (fileSystemExecutor == null) {
            throw new IllegalArgumentException("fileSystemExecutor must not be null");
        }

        mIssueID = issueId;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;
        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        mExternalState.setCurrentDownloadSpeed(-1);
        mIssueRenderingLifecycle = issueRenderingLifecycle;
        mEditionsReaderConfiguration = editionsReaderConfiguration;
        mTarKeyStore = tarKeyStore;
    }

    /**
     * Removes the "download" directory only when downloading and extraction are both marked done,
     * so a partial download is kept for resuming; loadMetadata calls this last.
     */
    final void checkForDeletingDownloadedArchiveFromState(LoadState externalState)
    {
        if (externalState.isDoneDownloading() && externalState.isDoneExtracting()) {
            Log.info("Deleting download path '" + getDownloadPath() + "'.");
            Helpers.deleteDirectory(getDownloadPath());
        }
    }

    /**
     * Runs on the callback handler after startPreparingIssue. A PROCESSED issue that still lacks
     * any ad goes back to INITIALIZED and is reprocessed; the pending listeners stay set, so the
     * load listener later completes the round through onPreparationEnded. The third argument lets
     * onPreparationEnded warn about a cleared issue only when one existed before.
     */
    private void continuePreparation(
            Issue issue,
            Issue existingIssue,
            Exception error)
    {
        if (isAnyAdMissing(issue) && mExternalState.getState() == LoadState.State.PROCESSED) {
            // Not all ads have been loaded even if more processing has been finished.
            // Reprocess and restart ad preloading after ad loading failure.
            mExternalState.setState(LoadState.State.INITIALIZED);
            // continueProcessing throws if its preconditions fail, for example when a load context
            // is still set or the download is not done.
            continueProcessing();
        } else {
            onPreparationEnded(issue, error, existingIssue != null);
        }
    }

    /**
     * Builds the load context from the stored URLs, sizes and versions. The paths are derived from
     * the versions: metadata version 3 gives "metadata-3.xml" and "partial_issue-3.json", and
     * archive version 5 gives "archive-5.tar" and "contents-5". mDataNeedsProcessing is passed for
     * both the archive and the metadata. Returns false when the factory yields null, and callers
     * then report a load failure.
     */
    private boolean createLoadContext()
    {
        if (mIssueID != null) {
            if (mBasePath != null) {
                mLoadContext = mFactory.createIssueLoadContext(
                        mIssueID,
                        mArchiveURL,
                        mExternalState.getArchiveDownloadSize(),
                        getLoadState().getArchiveVersion(),
                        mDataNeedsProcessing,
                        mMetadataURL,
                        mExternalState.getMetadataDownloadSize(),
                        getLoadState().getMetadataVersion(),
                        mDataNeedsProcessing,
                        new File(mBasePath, "metadata-" + mExternalState.getMetadataVersion() + ".xml"),
                        new File(mBasePath, "partial_issue-" + mExternalState.getMetadataVersion() + ".json"),
                        getDownloadPath(),
                        getExtractionDirectory(),
                        getAdsContainerPath(),
                        getTarFile(),
                        mIssueRenderingLifecycle
                );

                if (mLoadContext == null) {
                    return false;
                }

                // The listener is attached before the caller starts the context, so no early event
                // is lost.
                mLoadContext.setListener(new LibraryIssueLoadListener(this));

                return true;
            } else {
                throw new IllegalStateException("BasePath must be set");
            }
        } else {
            throw new IllegalStateException("IssueID must be set");
        }
    }

    /**
     * With no store entry, the key and IV stay null and are passed as null. A null index becomes
     * an exception, which startPreparingIssue wraps into the preparation error.
     */
    private TarIndex createTarIndex(File tarFile) throws Exception
    {
        TarKeyStore.Values keyValues = mTarKeyStore.get(mIssueID);

        String secretKeyString = null;
        String ivString = null;

        if (keyValues != null) {
            secretKeyString = keyValues.getKey();
            ivString = keyValues.getIv();
        }

        TarIndex tarIndex = TarIndex.Companion.create(tarFile, secretKeyString, ivString);
        if (tarIndex == null) {
            throw new Exception("Could not create tar index");
        }

        return tarIndex;
    }

    private File getAdsContainerPath()
    {
        return new File(mBasePath, "ads");
    }

    private File getDownloadPath()
    {
        return new File(mBasePath, "download");
    }

    /**
     * Returns only a path: null after invalidate (base path cleared) or while the archive version
     * is 0 or less, for example version 5 gives "contents-5". Whether the directory exists is not
     * checked, and isReadyToBePreparedForPresentation relies on this null test as its extraction
     * check.
     */
    private File getExtractionDirectory()
    {
        if ((null == mBasePath) || (mExternalState.getArchiveVersion() <= 0)) {
            return null;
        }
        return new File(mBasePath, "contents-" + mExternalState.getArchiveVersion());
    }

    /**
     * Issue JSON named by metadata version, for example version 3 gives "issue-3.json".
     */
    final File getIssueJSONFile()
    {
        return new File(mBasePath, "issue-" + mExternalState.getMetadataVersion() + ".json");
    }

    /**
     * Written through AtomicFile by saveState and read by loadMetadata.
     */
    private File getStateFile()
    {
        return new File(mBasePath, "state.json");
    }

    /**
     * startPreparingIssue reads from this archive when it exists and falls back to the extraction
     * directory otherwise.
     */
    private File getTarFile()
    {
        return new File(mBasePath, "archive-" + mExternalState.getArchiveVersion() + ".tar");
    }

    /**
     * Stops at the first ad identifier not loaded into the ads container; a null issue or an empty
     * identifier list yields false.
     */
    private boolean isAnyAdMissing(Issue issue)
    {
        if (issue != null) {
            ArrayList<String> adIdentifiers = issue.getAdIdentifiers();
            File adsPath = getAdsContainerPath();
            for (String identifier : adIdentifiers) {
                if (!InternalAccessor.hasLoadedAdInternal(mAdManager, identifier, adsPath)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Accepts only the current file format version. A missing key throws JSONException and a bad
     * URL throws MalformedURLException. Fields are assigned before the validity check, so a
     * rejected file leaves them overwritten. Only the external state is filled; the internal state
     * is cloned from it when a load starts.
     */
    private void loadState(JSONObject state) throws JSONException, MalformedURLException
    {
        if (state.getInt("issueFileFormatVersion") == Issue.CURRENT_FILE_FORMAT_VERSION) {
            mIssueID = state.getString("issueID");
            mArchiveURL = new URL(state.getString("archiveURL"));
            mMetadataURL = new URL(state.getString("metadataURL"));
            mVariantName = state.getString("variantName");
            mDataNeedsProcessing = state.getBoolean("dataNeedsProcessing");
            mExternalState.setMetadataVersion(state.getInt("metadataVersion"));
            mExternalState.setArchiveVersion(state.getInt("archiveVersion"));
            mExternalState.setMetadataDownloadSize(state.getLong("metadataDownloadSize"));
            mExternalState.setArchiveDownloadSize(state.getLong("archiveDownloadSize"));
            mExternalState.setDoneDownloading(state.getBoolean("isDoneDownloading"));
            mExternalState.setDoneExtracting(state.getBoolean("isDoneExtracting"));
            mExternalState.setDoneProcessing(state.getBoolean("isDoneProcessing"));
            mExternalState.setExpectedTotalBytes(state.getInt("expectedTotalBytes"));
            mExternalState.setHasUnprocessedAdPages(state.getBoolean("hasUnprocessedAdPages"));
            if ((null == mIssueID) || (null == mVariantName) ||
                (mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM) ||
                (mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM)) {
                Log.error("Invalid state JSON '" + state + "'.");
                throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
            }
        } else {
            throw new IllegalArgumentException("Wrong issue file format version");
        }
    }

    /**
     * Runs on the main thread and does nothing when no listeners are pending, for example after
     * cancel or once a round is delivered. The prepared flag is set even on failure, but
     * isPreparedForPresentation also needs an issue and a view model. A differing mIssue is kept
     * over the argument, and a null result is reported as failure with the given error.
     */
    final void onPreparationEnded(
            Issue issue,
            Exception error,
            boolean issueChangeLoggingAllowed)
    {
        Assertions.assertMainThread();
        if (mPendingPreparationListeners == null) {
            return;
        }

        mIsPreparedForPresentation = true;

        if (mIssue == null) {
            if (issueChangeLoggingAllowed) {
                Log.warn("Issue was cleared behind our back.");
            }
            mIssue = issue;
        } else if (mIssue != issue) {
            Log.warn("Issue changed behind our back.");
        }

        if (mIssue == null) {
            postLibraryIssuePrepared(null, error);
            return;
        }

        if (mIssue.isNativeRenderVariant() && mIssueRenderingLifecycle != null) {
            mIssueRenderingLifecycle.loadedCommonBitmapManagerInfoForIssue(mIssue);
        }

        IssueViewModel issueViewModel = new IssueViewModel(mIssue);

        // Static ad slots are filled before listeners are told, and only when dynamic ads are off;
        // the completion callback carries the same view model and error.
        if (mIssue.getAdSlotName() != null && !mEditionsReaderConfiguration.getUseDynamicAds()) {
            SlotAdProcessor.processAdSlot(
                    mAdManager,
                    issueViewModel,
                    () -> postLibraryIssuePrepared(issueViewModel, error));
        } else {
            postLibraryIssuePrepared(issueViewModel, error);
        }
    }

    /**
     * Like the other post methods, a no-op once invalidated or with no delegate set.
     */
    final void postDownloadCompleted()
    {
        if (!mInvalidated) {
            Log.info("Download complete.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueDownloadCompleted(this);
            }
        }
    }

    final void postDownloadProgressed(long currentBytes, long totalBytes)
    {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueDownloadProgressed(this, currentBytes, totalBytes);
            }
        }
    }

    final void postDownloadReceivedRequiredArchieDownloadSize(long requiredArchiveDownloadSize)
    {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(
                        this,
                        requiredArchiveDownloadSize);
            }
        }
    }

    final void postDownloadReceivedResponse(boolean resumable, long totalBytes)
    {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReceivedResponse(this, resumable, totalBytes);
            }
        }
    }

    /**
     * Readiness is checked only for logging; the delegate is notified either way.
     */
    final void postIssueReadyForPreparation()
    {
        if (!mInvalidated) {
            if (!isReadyToBePreparedForPresentation()) {
                Log.error("Posting libraryIssueReadyForPresentationPreparation when not actually ready.");
            }
            Log.info("Issue ready for presentation.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
            }
        }
    }

    /**
     * The first non-null view model is kept. When one is already stored, a warning is logged and
     * the pending listeners are still notified.
     */
    private void postLibraryIssuePrepared(IssueViewModel issueViewModel, Exception error)
    {
        if (issueViewModel != null && mIssueViewModel == null) {
            mIssueViewModel = issueViewModel;
        } else if (mIssueViewModel != null) {
            Log.warn("Issue is already prepared");
        }

        // The set is detached before iterating, so a listener that calls
        // startPreparingForPresentation begins a fresh round with a new set instead of changing
        // the one being looped over.
        Set<PreparationListener> pendingPreparationListeners = mPendingPreparationListeners;
        mPendingPreparationListeners = null;

        if (pendingPreparationListeners != null) {
            for (PreparationListener pendingListener : pendingPreparationListeners) {
                // Success depends on the argument, not on the stored model: a later call with a
                // new model while one is already stored logs a warning, keeps the first model and
                // still reports success.
                if (issueViewModel != null) {
                    pendingListener.onLibraryIssuePrepared(this);
                } else {
                    pendingListener.onLibraryIssuePreparationFailed(this, error);
                }
            }
        }
    }

    final void postLoadCancelled()
    {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadCancelled(this);
            }
        }
    }

    /**
     * Logs the error even without a delegate, but not after invalidate.
     */
    final void postLoadFailed(Exception e)
    {
        if (!mInvalidated) {
            Log.error("Issue load failed with error '" + e + "'.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadFailed(this, e);
            }
        }
    }

    final void postLoadSucceeded()
    {
        if (!mInvalidated) {
            Log.info("Issue load succeeded.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadSucceeded(this);
            }
        }
    }

    final void postProcessingCompleted()
    {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueFinishedProcessing(this);
            }
        }
    }

    final void postResumedDownload()
    {
        if (!mInvalidated) {
            Log.info("Issue download resumed.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueResumedDownload(this);
            }
        }
    }

    final void postStartedDownload()
    {
        if (!mInvalidated) {
            Log.info("Issue download began.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueStartedDownload(this);
            }
        }
    }

    /**
     * Serializes the internal snapshot; AtomicFile writes a new file and replaces state.json only
     * on finishWrite, while failWrite drops the partial write and keeps the previous file. Any
     * exception, including one from a null internal state or URL, is logged and not rethrown.
     */
    final void saveState()
    {
        try {
            String jsonString = stateJSONRepresentation().toString();
            AtomicFile file = new AtomicFile(getStateFile());
            FileOutputStream fileOutputStream = file.startWrite();
            try {
                fileOutputStream.write(jsonString.getBytes());
                file.finishWrite(fileOutputStream);
            } catch (Exception e) {
                file.failWrite(fileOutputStream);
                throw e;
            }
        } catch (Exception e) {
            Log.error("Saving state failed", e);
        }
    }

    /**
     * mIssue is captured on the calling thread. When it is null, the issue is loaded on the
     * file-system executor, reading from the tar archive through a key-based index when that file
     * exists and otherwise from the extraction directory. The issue or a wrapped error is then
     * posted back to the callback handler and continuePreparation.
     */
    private void startPreparingIssue()
    {
        final Issue existingIssue = mIssue;

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run()
            {
                Issue issue = existingIssue;
                Exception error = null;

                if (issue == null) {
                    try {
                        issue = Issue.loadIssue(getIssueJSONFile());

                        issue.setAdsContainerPath(getAdsContainerPath());

                        File tar = getTarFile();

                        IssueFileSource issueFileSource;

                        if (tar.exists()) {
                            issueFileSource = new IssueFileSource(
                                    mBasePath,
                                    createTarIndex(tar)
                            );
                        } else {
                            File extractionDirectory = getExtractionDirectory();
                            if (extractionDirectory == null) {
                                throw new Exception("Extraction directory is null");
                            }
                            issueFileSource = new IssueFileSource(extractionDirectory);
                        }

                        issue.setIssueFileSource(issueFileSource);

                        if (issue.isNativeRenderVariant() && mIssueRenderingLifecycle != null) {
                            mIssueRenderingLifecycle.loadedCommonBitmapManagerInfoForIssue(issue);
                        }
                    } catch (Exception e) {
                        error = new Exception(e);
                        Log.error("Reading existing issue failed", e);
                    }
                }

                final Issue finalIssue = issue;
                final Exception finalError = error;

                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        continuePreparation(finalIssue, existingIssue, finalError);
                    }
                });
            }
        });
    }

    /**
     * Identity, URLs, variant and the processing flag come from fields, and everything else comes
     * from the internal snapshot, so the saved progress is the worker's view rather than the
     * external state.
     */
    private JSONObject stateJSONRepresentation() throws JSONException
    {
        JSONObject retVal = new JSONObject();

        retVal.put("issueID", mIssueID);
        retVal.put("archiveURL", mArchiveURL.toString());
        retVal.put("metadataURL", mMetadataURL.toString());
        retVal.put("variantName", mVariantName);
        retVal.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
        retVal.put("dataNeedsProcessing", mDataNeedsProcessing);
        retVal.put("metadataVersion", mInternalState.getMetadataVersion());
        retVal.put("archiveVersion", mInternalState.getArchiveVersion());
        retVal.put("metadataDownloadSize", mInternalState.getMetadataDownloadSize());
        retVal.put("archiveDownloadSize", mInternalState.getArchiveDownloadSize());
        retVal.put("isDoneDownloading", mInternalState.isDoneDownloading());
        retVal.put("isDoneExtracting", mInternalState.isDoneExtracting());
        retVal.put("isDoneProcessing", mInternalState.isDoneProcessing());
        retVal.put("expectedTotalBytes", mInternalState.getExpectedTotalBytes());
        retVal.put("hasUnprocessedAdPages", mInternalState.hasUnprocessedAdPages());

        return retVal;
    }

    /**
     * Derives the state from the done flags. For example, downloaded, extracted and processed
     * gives PROCESSED; downloaded but not processed gives PROCESSING whatever the extraction flag
     * says; and not downloaded, or downloaded and processed but not extracted, gives DOWNLOADING.
     */
    static void updateStateAfterEvent(LoadState internalState)
    {
        if (internalState.isDoneDownloading() && internalState.isDoneExtracting() && internalState.isDoneProcessing()) {
            internalState.setState(LoadState.State.PROCESSED);
        } else if (internalState.isDoneDownloading() && !internalState.isDoneProcessing()) {
            internalState.setState(LoadState.State.PROCESSING);
        } else if (internalState.isDoneDownloading() && internalState.isDoneExtracting()) {
            internalState.setState(LoadState.State.INITIALIZED);
        } else {
            internalState.setState(LoadState.State.DOWNLOADING);
        }
    }

    /**
     * Shared by startDownload, which passes new values, and continueDownload, which passes stored
     * ones. It requires the INITIALIZED state, no active context, both URLs, versions at or above
     * the minimums and a variant name; the first failure throws.
     */
    private void validateValuesNeededForDownload(
            URL archiveURL,
            URL metadataURL,
            int archiveVersion,
            int metadataVersion,
            String variantName)
    {
        if (mExternalState == null || mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }

        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (archiveURL == null) {
            throw new IllegalArgumentException("archiveURL is null");
        }

        if (metadataURL == null) {
            throw new IllegalArgumentException("metadataURL is null");
        }

        if (archiveVersion < Issue.ARCHIVE_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        }

        if (metadataVersion < Issue.METADATA_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        }

        if (variantName == null) {
            throw new IllegalArgumentException("Variant name is null");
        }
    }

    /**
     * Acts only while the state is neither INITIALIZED nor PROCESSED. Pending preparation
     * listeners are dropped without being notified. The done flags are untouched, so the download
     * can be continued afterwards.
     */
    public void cancel()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if ((mExternalState.getState() != LoadState.State.INITIALIZED) && (mExternalState.getState() != LoadState.State.PROCESSED)) {
            if (mLoadContext != null) {
                mLoadContext.cancel();
                mLoadContext = null;
            }

            mIsPreparedForPresentation = false;
            mPendingPreparationListeners = null;

            final LoadState internalState = mInternalState;
            mFileSystemExecutor.execute(new Runnable() {
                @Override
                public void run()
                {
                    // Identity check: a start that replaced the snapshot before this runnable ran
                    // keeps its new snapshot.
                    if (mInternalState == internalState) {
                        mInternalState = null;
                    }
                }
            });

            mExternalState.setState(LoadState.State.INITIALIZED);
        }
    }

    /**
     * Resumes with the stored URLs, versions and sizes, usually restored by loadMetadata; unlike
     * startDownload, the sizes are not reset.
     */
    public void continueDownload()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mExternalState == null) {
            Log.error("External state is null.");
            return;
        }

        validateValuesNeededForDownload(
                mArchiveURL,
                mMetadataURL,
                mExternalState.getArchiveVersion(),
                mExternalState.getMetadataVersion(),
                mVariantName
        );

        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mExternalState.setState(LoadState.State.DOWNLOADING);
        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueDownload();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Unlike the download methods, throws on invalidation instead of returning. It requires a
     * finished download and moves the state to PROCESSING before creating the context.
     */
    public void continueProcessing()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }

        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }

        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (mArchiveURL == null) {
            throw new IllegalStateException("archiveURL is null");
        }

        if (mMetadataURL == null) {
            throw new IllegalStateException("metadataURL is null");
        }

        if (mVariantName == null) {
            throw new IllegalStateException("Variant name is null");
        }

        if (!mExternalState.isDoneDownloading()) {
            throw new IllegalStateException("Download isn't done yet.");
        }

        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mExternalState.setState(LoadState.State.PROCESSING);
        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueProcessing();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Null after invalidate.
     */
    public File getBasePath()
    {
        return mBasePath;
    }

    /**
     * Returns null once invalidated; createLoadContext reads versions through this method.
     */
    public LoadState getLoadState()
    {
	    if (mInvalidated) {
		    Log.error("Invalidated '" + this + "'.");
		    return null;
	    }

        return mExternalState;
    }

    /**
     * Returns the issue rendering lifecycle, which acts as the common bitmap manager info
     * loading listener.
     */
    public CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener()
    {
        return mIssueRenderingLifecycle;
    }

    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener)
    {
        return intentForReadingActivity(context, analyticsListener, null);
    }

    /**
     * Throws unless prepared, and returns null when invalidated or when the view model or
     * rendering lifecycle is missing. The presentation info is registered with the EditionsReader
     * singleton, and only the returned identifier travels in the intent.
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener, String sharedTransitionName)
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        if (!isPreparedForPresentation()) {
            throw new IllegalStateException("LibraryIssue isn't prepared for presentation");
        }

        IssueViewModel issueViewModel = mIssueViewModel;

        if (issueViewModel == null) {
            Log.error("No IssueViewModel!");
            return null;
        }

        IssueRenderingLifecycle issueRenderingLifecycle = mIssueRenderingLifecycle;

        if (issueRenderingLifecycle == null) {
            Log.error("No IssueRenderingLifecycle available");
            return null;
        }

        EditionsReader.IssuePresentationInfo presentationInfo = new EditionsReader.IssuePresentationInfo(
                issueViewModel,
                issueRenderingLifecycle);

        if (analyticsListener != null) {
            presentationInfo.addAnalyticsListener(analyticsListener);
        }

        String identifier = EditionsReader.getInstance().insertNewPresentationInfo(presentationInfo);

        Intent intent = new Intent(context, EditionsReaderActivity.class);
        intent.putExtra("MaggioReaderIssuePresentationIdentifier", identifier);

        return intent;
    }

    /**
     * Idempotent. It drops the collaborators and the external state and cancels the load, so later
     * calls must stop at the mInvalidated check. The ID and internal snapshot are cleared through
     * the file-system executor rather than directly.
     */
    public void invalidate()
    {
        if (mInvalidated) {
            return;
        }

        mInvalidated = true;
        mBasePath = null;
        mAdManager = null;
        mFactory = null;
        mLoadDelegate = null;

        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        mExternalState = null;

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run()
            {
                mIssueID = null;
                mInternalState = null;
            }
        });
    }

    /**
     * True for an idle issue with restored or previously set download values (metadata version
     * above 0 and both URLs) whose download or extraction is unfinished.
     */
    public boolean isDownloadContinuable()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isLoading = isLoading();
        boolean isNotDone = !mExternalState.isDoneDownloading() || !mExternalState.isDoneExtracting();
        boolean hasRequiredValues =
                (mExternalState.getMetadataVersion() > 0) &&
                (mArchiveURL != null) &&
                (mMetadataURL != null);

        return !isLoading && isNotDone && hasRequiredValues;
    }

    /**
     * True only for an untouched issue: idle, nothing downloaded or extracted, metadata version 0,
     * no URLs, and no download begun.
     */
    public boolean isDownloadStartable()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isLoading = isLoading();
        boolean isDoneDownloading = mExternalState.isDoneDownloading();
        boolean isDoneExtracting = mExternalState.isDoneExtracting();
        boolean hasRequiredValues =
                (mExternalState.getMetadataVersion() == 0) && (mArchiveURL == null) &&
                (mMetadataURL == null);
        boolean downloadBegun = mExternalState.hasDownloadBegun();

        return !isLoading && !isDoneDownloading && !isDoneExtracting && hasRequiredValues &&
               !downloadBegun;
    }

    /**
     * PROCESSED counts as loading too, so a finished issue that loadMetadata marks PROCESSED is
     * neither download- nor processing-continuable.
     */
    public boolean isLoading()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        return ((mExternalState.getState() != LoadState.State.INITIALIZED) &&
                (mExternalState.getState() != LoadState.State.INVALID));
    }

    public boolean isPreparedForPresentation()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        return mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null;
    }

    /**
     * True when download and extraction are done but processing is not, or when ad pages are still
     * unprocessed after processing.
     */
    public boolean isProcessingContinuable()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isLoading = isLoading();
        boolean isDoneDownloading = mExternalState.isDoneDownloading();
        boolean isDoneExtracting = mExternalState.isDoneExtracting();
        boolean isNotDoneProcessing = !mExternalState.isDoneProcessing() || mExternalState.hasUnprocessedAdPages();
        boolean hasRequiredValues =
                (mExternalState.getMetadataVersion() > 0)  &&
                (mArchiveURL != null) &&
                (mMetadataURL != null);

        return !isLoading && isDoneDownloading && isDoneExtracting && isNotDoneProcessing &&
               hasRequiredValues;
    }

    /**
     * Ready when the archive version is set and the state is either PROCESSED, or PROCESSING with
     * mandatory pages done. For example, after loadMetadata finds all three done flags set, the
     * state is PROCESSED and the issue is ready.
     */
    public boolean isReadyToBePreparedForPresentation()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isExtracted = (getExtractionDirectory() != null);
        boolean mayBeProcessing = (mExternalState.getState() == LoadState.State.PROCESSING);
        boolean mandatoryPagesProcessed = mExternalState.areMandatoryPagesProcessed();
        boolean isInProcessingCanContinue = mayBeProcessing && mandatoryPagesProcessed;
        boolean isWholeProcessed = (mExternalState.getState() == LoadState.State.PROCESSED);
        boolean isProcessed = isInProcessingCanContinue || isWholeProcessed;

        return isExtracted && isProcessed;
    }

    /**
     * Loads issue metadata from disk, ie. from previously downloaded content. Returns non-null for
     * any errors that may have occurred while trying to load the metadata.
     */
    public Exception loadMetadata()
    {
        try {
            File stateFile = getStateFile();
            InputStream stream;

            // Wrapped by Sentry's file instrumentation; the whole file is read in one buffer sized
            // by available().
            stream = SentryFileInputStream.Factory.create(new FileInputStream(stateFile), stateFile);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            String state = new String(buffer);
            loadState(new JSONObject(state));
        } catch (Exception e) {
            Log.error("loadMetadata failed", e);
            return new Exception(e);
        }

        File issueJSONFile = getIssueJSONFile();
        boolean metadataFileExists = issueJSONFile.exists();

        /// Check whether we have metadata.
        {
            // A missing issue JSON is tolerated while work remains, because processing will create
            // it.
            if (!metadataFileExists) {
                if (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
                    /// Missing metadata, but processing is complete? That's exceptional.
                    return new Exception("Issue json missing");
                }
            } else {
                try {
                    // Parsed only to validate the file; the result is discarded.
                    Issue.loadIssue(issueJSONFile);
                } catch (Exception e) {
                    Log.error("loadMetadata failed", e);
                    return new Exception(e);
                }
            }

            if (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
                mExternalState.setState(LoadState.State.PROCESSED);
            } else {
                mExternalState.setState(LoadState.State.INITIALIZED);
            }

            // The state is already set before this inconsistency is reported.
            if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading()) {
                return new Exception("Invalid state");
            }
        }

        checkForDeletingDownloadedArchiveFromState(mExternalState);

        // Null means success, with a non-null return value kind of meaning the converse.
        return null;
    }

    /**
     * May be null; every post method checks for it.
     */
    public void setLoadDelegate(LoadDelegate loadDelegate)
    {
        mLoadDelegate = loadDelegate;
    }

    /**
     * Start downloading the issue's content, with the specified parameters.
     *
     * @param archiveURL the URL to download the archive from
     * @param metadataURL the URL to download the metadata from
     * @param archiveVersion the version number of the archive
     * @param metadataVersion the version number of the metadata
     * @param variantName the name of the variant
     * @param dataNeedsProcessing whether the data should be processed
     */
    public void startDownload(URL archiveURL,
                              URL metadataURL,
                              int archiveVersion,
                              int metadataVersion,
                              String variantName,
                              boolean dataNeedsProcessing) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mExternalState == null) {
            Log.error("External state is null.");
            return;
        }

        validateValuesNeededForDownload(
                archiveURL,
                metadataURL,
                archiveVersion,
                metadataVersion,
                variantName
        );

        // Callbacks from this load return to the current thread's looper.
        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;
        mVariantName = variantName;
        mDataNeedsProcessing = dataNeedsProcessing;
        mExternalState.setState(LoadState.State.DOWNLOADING);
        mExternalState.setArchiveVersion(archiveVersion);
        mExternalState.setMetadataVersion(metadataVersion);
        // -1 marks the sizes as unknown, so sizes from an earlier download are not reused.
        mExternalState.setArchiveDownloadSize(-1);
        mExternalState.setMetadataDownloadSize(-1);
        // Cloned after every field is set, so the snapshot that saveState writes includes the new
        // versions.
        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.startDownload();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Start the issue model preparation process calling the specified {@link PreparationListener}
     * once the preparation is finished.
     */
    public void startPreparingForPresentation(PreparationListener preparationListener)
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (preparationListener == null) {
            throw new IllegalArgumentException("PreparationListener must not be null");
        }

        if (!isReadyToBePreparedForPresentation()) {
            throw new IllegalStateException("While issue is being loaded, this method must be called after libraryIssueReadyForPresentationPreparation() has been called");
        }

        if (mCallbackHandler == null) {
            mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        }

        // Recorded before the set is created; a round already in flight just gains the listener.
        boolean pendingPreparationListenersExist = (mPendingPreparationListeners != null);

        if (mPendingPreparationListeners == null) {
            mPendingPreparationListeners = new HashSet<>();
        }

        mPendingPreparationListeners.add(preparationListener);

        if (pendingPreparationListenersExist) {
            // Preparation listeners exist and this preparation is already ongoing.
            return;
        }

        // An already-prepared issue is replayed through the handler, so the listener is never
        // called inside this method. onPreparationEnded then builds a second view model, logs
        // "already prepared", keeps the first model and reports success.
        if (isPreparedForPresentation()) {
            final Issue issue = mIssue;
            if (issue != null) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        onPreparationEnded(issue, null, true);
                    }
                });
            } else {
                throw new IllegalStateException("Is prepared, but still doesn't have issue");
            }
            return;
        }

        startPreparingIssue();
    }

    @Override
    public String toString()
    {
        return "LibraryIssue{" +
                "mIssueID='" + mIssueID + '\'' +
                ", mBasePath=" + mBasePath +
                ", mAdManager=" + mAdManager +
                ", mFactory=" + mFactory +
                ", mFileSystemExecutor=" + mFileSystemExecutor +
                ", mInvalidated=" + mInvalidated +
                ", mLoadDelegate=" + mLoadDelegate +
                ", mExternalState=" + mExternalState +
                ", mInternalState=" + mInternalState +
                ", mIssue=" + mIssue +
                ", mCallbackHandler=" + mCallbackHandler +
                ", mLoadContext=" + mLoadContext +
                ", mArchiveURL=" + mArchiveURL +
                ", mMetadataURL=" + mMetadataURL +
                ", mVariantName='" + mVariantName + '\'' +
                ", mDataNeedsProcessing=" + mDataNeedsProcessing +
                ", mIsPreparedForPresentation=" + mIsPreparedForPresentation +
                ", mPendingPreparationListeners=" + mPendingPreparationListeners +
                '}';
    }

    /**
     * Only the ad container is removed, through the ad manager; other files under the base path
     * are left alone.
     */
    public void willBeDeleted()
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mAdManager != null) {
            InternalAccessor.deleteContainerInternal(mAdManager, getAdsContainerPath());
        }
    }

    /**
     * For each round, every pending listener receives exactly one of the two calls.
     */
    public interface PreparationListener
    {
        void onLibraryIssuePrepared(LibraryIssue libraryIssue);

        void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception e);
    }

    public static final String IS_READY_FOR_PREPARATION_FILE_NAME = "readyToBePreparedForPresentation";

}
