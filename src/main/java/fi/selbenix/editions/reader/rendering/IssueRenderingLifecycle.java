/*
 * Loads and releases native common bitmap and palette managers around the rendering of one issue,
 * whose ID is fixed at construction. Callbacks for any other issue ID are ignored.
 * loadedCommonBitmapManagerInfoForIssue must run first: it stores the Issue and derives the
 * manager identifier from the issue contents directory. Each later begin callback reads the common
 * bitmap store file into memory, hands it to native code and sets mManagersCreated; the matching
 * end callback invalidates both managers and clears the flag. This gives at most one load per
 * begin/end cycle.
 */
package fi.selbenix.editions.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.util.StreamUtilsKt;

import java.io.IOException;
import java.io.InputStream;

public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener, IssueRenderingLifecycleListener {
    private boolean mCommonBitmapStoreInfoLoaded;
    private String mCommonManagersFileIdentifier;
    private Issue mIssue;
    /**
     * True between a successful begin and the next end; it stops a repeated begin from loading
     * twice and an end from invalidating twice.
     */
    private boolean mManagersCreated;
    private String mIssueID;

    private IssueRenderingLifecycle(final String issueID) {
        mIssueID = issueID;
    }

    public static native void loadCommonBitmapManager(final String identifier, final byte[] buffer);

    public static native void createCommonPaletteManager(final String identifier);

    public static native void invalidateCommonBitmapManager(final String identifier);

    public static native void invalidateCommonPaletteManager(final String identifier);

    /**
     * Returns null rather than an instance when the native library cannot be loaded, so callers
     * must check the result before registering it as a listener.
     */
    public static IssueRenderingLifecycle create(final String issueID) {
        return loadNativeLibraries() ? new IssueRenderingLifecycle(issueID) : null;
    }

    /**
     * UnsatisfiedLinkError is logged and turned into false instead of propagating.
     */
    public static boolean loadNativeLibraries() {
        try {
            System.loadLibrary("maggio_native");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.error(e);
            return false;
        }
    }

    @Override
    public void issueRenderingContextDidBeginForIssue(final String issueID) throws IOException {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        // Nothing happens until the bitmap manager info has arrived, or while managers from an
        // earlier begin are still live.
        if (!mCommonBitmapStoreInfoLoaded || mManagersCreated) {
            return;
        }

        if (mCommonManagersFileIdentifier == null) {
            Log.error("Common managers id can't be null for issueID:" + issueID);
            return;
        }

        if (mIssue == null) {
            Log.error("Issue can't be null for issueID:" + issueID);
            return;
        }

        final IssueFileSource source = mIssue.getIssueFileSource();
        if (source == null) {
            Log.error("Issue file source can't be null for issueID:" + issueID);
            return;
        }

        final String storePath = mIssue.getCommonBitmapStorePath();
        if (storePath == null) {
            Log.error("Common bitmap store path can't be null for issueID:" + issueID);
            return;
        }

        // Each missing prerequisite above is logged and skipped, so a begin without data leaves
        // mManagersCreated false and the following end does nothing.
        final InputStream inputStream = source.fileStream(storePath);
        if (inputStream == null) {
            Log.error("Issue file stream can't be null for issueID:" + issueID);
            return;
        }

        final byte[] buffer;
        // The stream is closed in finally even if reading throws; that IOException then propagates
        // out of this callback and the managers stay uncreated.
        try {
            buffer = StreamUtilsKt.richie_readAllBytes(inputStream);
        } finally {
            inputStream.close();
        }
        // The bitmap manager is loaded from the bytes before the palette manager is created under
        // the same identifier, and the flag is set only after both native calls return.
        loadCommonBitmapManager(mCommonManagersFileIdentifier, buffer);
        createCommonPaletteManager(mCommonManagersFileIdentifier);
        RichieErrorReporting.INSTANCE.addBreadcrumb("Loaded common managers for issue: " + issueID);
        mManagersCreated = true;
    }

    @Override
    public void issueRenderingContextDidEndForIssue(final String issueID) {
        if (!issueID.equals(mIssueID)) {
            return;
        }

        // End only acts after a begin that actually created the managers.
        if (!mCommonBitmapStoreInfoLoaded || !mManagersCreated) {
            return;
        }
        if (mCommonManagersFileIdentifier == null) {
            Log.error("Common managers id can't be null for issueID:" + issueID);
            return;
        }

        invalidateCommonBitmapManager(mCommonManagersFileIdentifier);
        invalidateCommonPaletteManager(mCommonManagersFileIdentifier);
        RichieErrorReporting.INSTANCE.addBreadcrumb("Invalidated common managers for issue: " + issueID);
        mManagersCreated = false;
    }

    @Override
    public void loadedCommonBitmapManagerInfoForIssue(final Issue issue) {
        if (!issue.getID().equals(mIssueID)) {
            return;
        }

        // The loaded flag is set even when the file source is null, and in that case the
        // identifier is left as it was, so a later begin stops at the identifier null check.
        mCommonBitmapStoreInfoLoaded = true;
        mIssue = issue;

        if (issue.getIssueFileSource() != null) {
            // The absolute path of the contents directory is the key shared by the load, create
            // and invalidate native calls.
            mCommonManagersFileIdentifier = issue.getIssueFileSource().getIssueContentsDir().getAbsolutePath();
        } else {
            Log.error("issue file source is null");
        }
    }
}
