/*
 * Runnable that gives a LibraryIssue the Issue whose mandatory pages are processed, ignored once
 * the issue is invalidated or holds another load context. It stores the issue, reports
 * native-render variants to the rendering lifecycle, then either finishes a pending preparation or
 * announces readiness for one.
 */
package fi.selbenix.editions.reader;

class LibraryIssue$5$9$1 implements Runnable
{

    public LibraryIssue$5$9$1(LibraryIssue$5$9 outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        if (outer.listener.libraryIssue.mLoadContext == outer.loadContext &&
            !outer.listener.libraryIssue.mInvalidated) {
            outer.listener.libraryIssue.mExternalState.setMandatoryPagesProcessed(true);
            outer.listener.libraryIssue.mIssue = outer.issue;

            if (outer.issue.isNativeRenderVariant() &&
                outer.listener.libraryIssue.mIssueRenderingLifecycle != null) {
                outer.listener.libraryIssue.mIssueRenderingLifecycle.loadedCommonBitmapManagerInfoForIssue(
                        outer.listener.libraryIssue.mIssue);
            }

            // Non-null pending listeners mean a preparation round is already waiting, so it is
            // completed directly instead of asking the delegate to start one.
            if (outer.listener.libraryIssue.mPendingPreparationListeners != null) {
                outer.listener.libraryIssue.onPreparationEnded(
                        outer.listener.libraryIssue.mIssue,
                        null,
                        true);
            } else {
                outer.listener.libraryIssue.postIssueReadyForPreparation();
            }
        }
    }

    final LibraryIssue$5$9 outer;
}
