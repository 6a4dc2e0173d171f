/*
 * Runnable that applies the end of processing to its LibraryIssue, but only while the issue is not
 * invalidated and still holds the same load context (compared by identity). It sets the
 * mandatory-pages, unprocessed-ad-pages and done-processing flags, recomputes the state from them
 * and notifies the delegate.
 */
package fi.selbenix.editions.reader;

class LibraryIssue$5$3$1 implements Runnable
{

    public LibraryIssue$5$3$1(LibraryIssue$5$3 outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        if (outer.listener.libraryIssue.mLoadContext == outer.loadContext &&
            !outer.listener.libraryIssue.mInvalidated) {
            outer.listener.libraryIssue.mExternalState.setMandatoryPagesProcessed(true);
            outer.listener.libraryIssue.mExternalState.setHasUnprocessedAdPages(outer.hasUnprocessedAdPages);
            outer.listener.libraryIssue.mExternalState.setDoneProcessing(true);

            if (outer.listener.libraryIssue.mIssue != null &&
                outer.listener.libraryIssue.mIssue != outer.issue) {
                // A different Issue instance is treated as a fatal inconsistency; a still-null
                // mIssue passes this check.
                throw new IllegalStateException("Issue instances don't match");
            }

            LibraryIssue.updateStateAfterEvent(outer.listener.libraryIssue.mExternalState);

            outer.listener.libraryIssue.postProcessingCompleted();
        }
    }

    final LibraryIssue$5$3 outer;
}
