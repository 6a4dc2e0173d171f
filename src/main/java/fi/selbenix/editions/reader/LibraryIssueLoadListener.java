package fi.selbenix.editions.reader;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.loading.DataProcessor;
import fi.selbenix.editions.reader.loading.IssueLoadContext;
import fi.selbenix.editions.reader.model.Issue;

import java.io.IOException;

/**
 * Carries the events of a LibraryIssue's load context back to the issue. The loading state that
 * is written to disk (mInternalState) is changed and saved on the file system executor, the state
 * callers see (mExternalState) on the issue's callback handler. Events of a load context that has
 * since been replaced, or of an invalidated issue, are ignored.
 */
class LibraryIssueLoadListener implements IssueLoadContext.Listener {

    final LibraryIssue libraryIssue;

    LibraryIssueLoadListener(LibraryIssue libraryIssue) {
        this.libraryIssue = libraryIssue;
    }

    private boolean isCurrent(IssueLoadContext context) {
        return libraryIssue.mLoadContext == context && !libraryIssue.mInvalidated;
    }

    /**
     * Runs the change on the internal state and saves it, on the file system executor.
     */
    private void updateInternalState(InternalStateChange change) {
        libraryIssue.mFileSystemExecutor.execute(() -> {
            LoadState internalState = libraryIssue.mInternalState;
            if (internalState != null && !libraryIssue.mInvalidated) {
                change.apply(internalState);
                libraryIssue.saveState();
            }
        });
    }

    private interface InternalStateChange {
        void apply(LoadState state);
    }

    private void post(IssueLoadContext context, Runnable runnable) {
        libraryIssue.mCallbackHandler.post(() -> {
            if (isCurrent(context)) {
                runnable.run();
            }
        });
    }

    @Override
    public void issueLoadContextMetadataDownloaded(IssueLoadContext context) {
        Log.info("Metadata downloaded for issue '" + context.getIssueID() + "'.");
    }

    @Override
    public void issueLoadContextReceivedResponse(IssueLoadContext context, boolean continuingDownload, long bytesBeforeResume) {
        post(context, () -> libraryIssue.postDownloadReceivedResponse(continuingDownload, bytesBeforeResume));
    }

    @Override
    public void issueLoadContextStartedDownload(IssueLoadContext context) {
        post(context, () -> {
            libraryIssue.mExternalState.setDownloadBegun(true);
            libraryIssue.postStartedDownload();
        });
        updateInternalState(state -> state.setDownloadBegun(true));
    }

    @Override
    public void issueLoadContextResumedDownload(IssueLoadContext context) {
        post(context, () -> {
            libraryIssue.mExternalState.setDownloadBegun(true);
            libraryIssue.postResumedDownload();
        });
        updateInternalState(state -> state.setDownloadBegun(true));
    }

    @Override
    public void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext context, long requiredArchiveDownloadSize) {
        post(context, () -> {
            libraryIssue.mExternalState.setArchiveDownloadSize(requiredArchiveDownloadSize);
            libraryIssue.postDownloadReceivedRequiredArchieDownloadSize(requiredArchiveDownloadSize);
        });
        updateInternalState(state -> state.setArchiveDownloadSize(requiredArchiveDownloadSize));
    }

    @Override
    public void issueLoadContextProgressedDownload(IssueLoadContext context, long bytesDownloaded, long bytesTotal) {
        post(context, () -> {
            if (bytesTotal > 0 && bytesTotal <= Integer.MAX_VALUE) {
                libraryIssue.mExternalState.setExpectedTotalBytes((int) bytesTotal);
            }
            libraryIssue.postDownloadProgressed(bytesDownloaded, bytesTotal);
        });
    }

    @Override
    public void issueLoadContextProgressedProcessing(IssueLoadContext context, float progress) {
        Log.verbose("Issue '" + context.getIssueID() + "' processing progress " + progress);
    }

    /**
     * The issue can be shown while processing may still go on: it becomes the issue's model, and
     * waiting preparation listeners are finished; without any, the delegate is told that
     * preparation can begin.
     */
    @Override
    public void issueLoadContextIssueReadyToBeOpened(IssueLoadContext context, Issue issue) {
        post(context, () -> {
            libraryIssue.mExternalState.setMandatoryPagesProcessed(true);
            libraryIssue.mIssue = issue;

            if (issue.isNativeRenderVariant() && libraryIssue.mIssueRenderingLifecycle != null) {
                libraryIssue.mIssueRenderingLifecycle.loadedCommonBitmapManagerInfoForIssue(libraryIssue.mIssue);
            }

            if (libraryIssue.mPendingPreparationListeners != null) {
                libraryIssue.onPreparationEnded(libraryIssue.mIssue, null, true);
            } else {
                libraryIssue.postIssueReadyForPreparation();
            }
        });
        updateInternalState(state -> state.setMandatoryPagesProcessed(true));
    }

    /**
     * Goes through the file system executor like the end of processing, which the load context
     * reports just before, so the issue's state is processed when the delegate hears of success.
     */
    @Override
    public void issueLoadContextLoadSucceeded(IssueLoadContext context) {
        libraryIssue.mFileSystemExecutor.execute(() -> {
            LoadState internalState = libraryIssue.mInternalState;
            if (internalState != null && !libraryIssue.mInvalidated) {
                LibraryIssue.updateStateAfterEvent(internalState);
                libraryIssue.saveState();
            }
            post(context, () -> {
                libraryIssue.mLoadContext = null;
                LibraryIssue.updateStateAfterEvent(libraryIssue.mExternalState);
                libraryIssue.checkForDeletingDownloadedArchiveFromState(libraryIssue.mExternalState);
                libraryIssue.postLoadSucceeded();
            });
        });
    }

    /**
     * The issue returns to INITIALIZED, so the download or processing can be continued later.
     */
    @Override
    public void issueLoadContextLoadFailed(IssueLoadContext context, Exception exception) {
        post(context, () -> {
            libraryIssue.mLoadContext = null;
            libraryIssue.mExternalState.setState(LoadState.State.INITIALIZED);
            libraryIssue.postLoadFailed(exception);
        });
    }

    /**
     * Cancellation comes from LibraryIssue.cancel, which drops the load context itself, so only the
     * invalidation is checked.
     */
    @Override
    public void issueLoadContextLoadCancelled(IssueLoadContext context) {
        libraryIssue.mCallbackHandler.post(() -> {
            if (!libraryIssue.mInvalidated) {
                libraryIssue.postLoadCancelled();
            }
        });
    }

    @Override
    public void issueLoadContextDownloadComplete(IssueLoadContext context) {
        post(context, () -> {
            libraryIssue.mExternalState.setDoneDownloading(true);
            LibraryIssue.updateStateAfterEvent(libraryIssue.mExternalState);
            libraryIssue.postDownloadCompleted();
        });
        updateInternalState(state -> {
            state.setDoneDownloading(true);
            LibraryIssue.updateStateAfterEvent(state);
        });
    }

    @Override
    public void issueLoadContextFinishedExtracting(IssueLoadContext context) {
        post(context, () -> libraryIssue.mExternalState.setDoneExtracting(true));
        updateInternalState(state -> state.setDoneExtracting(true));
    }

    /**
     * The processed issue's JSON is written as the issue's JSON file before the state says
     * processing is done. Unless this was the last part, ad pages remain to be processed.
     */
    @Override
    public void issueLoadContextFinishedProcessing(IssueLoadContext context, Issue issue, byte[] partialIssueData, boolean isLastPartialIssue) {
        boolean hasUnprocessedAdPages = !isLastPartialIssue;
        libraryIssue.mFileSystemExecutor.execute(() -> {
            LoadState internalState = libraryIssue.mInternalState;
            if (internalState == null || libraryIssue.mInvalidated) {
                return;
            }
            if (!Helpers.saveBytesToDisk(libraryIssue.getIssueJSONFile(), partialIssueData)) {
                Log.error("Could not write issue JSON for issue '" + context.getIssueID() + "'.");
                issueLoadContextLoadFailed(context, new IOException("Could not write issue JSON for issue '" + context.getIssueID() + "'."));
                return;
            }
            internalState.setMandatoryPagesProcessed(true);
            internalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
            internalState.setDoneProcessing(true);
            LibraryIssue.updateStateAfterEvent(internalState);
            libraryIssue.saveState();

            libraryIssue.mCallbackHandler.post(() -> {
                if (!isCurrent(context)) {
                    return;
                }
                libraryIssue.mExternalState.setMandatoryPagesProcessed(true);
                libraryIssue.mExternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                libraryIssue.mExternalState.setDoneProcessing(true);

                // The flags above are already set when a mismatched issue throws. In that case the
                // state is not recomputed and the delegate is not told.
                if (libraryIssue.mIssue != null && libraryIssue.mIssue != issue) {
                    throw new IllegalStateException("Issue instances don't match");
                }

                LibraryIssue.updateStateAfterEvent(libraryIssue.mExternalState);
                libraryIssue.postProcessingCompleted();
            });
        });
    }

    @Override
    public DataProcessor issueLoadContextDataProcessor(IssueLoadContext context, boolean archiveFilePresent) {
        LibraryIssue.LoadDelegate delegate = libraryIssue.mLoadDelegate;
        if (delegate == null) {
            return null;
        }
        LoadState state = libraryIssue.mExternalState;
        return delegate.dataProcessorForLibraryIssue(libraryIssue, state != null && state.hasUnprocessedAdPages());
    }
}
