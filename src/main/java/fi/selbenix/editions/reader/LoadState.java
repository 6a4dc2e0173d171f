/*
 * A mutable record of one issue's loading progress. Each field has a plain getter and setter with
 * no checks. No setter touches another field, so callers keep the state and the done flags
 * consistent themselves. The only behaviour beyond storage is a field-by-field clone and a short
 * text form for logging.
 */
package fi.selbenix.editions.reader;

/**
 * Where a LibraryIssue's loading stands: the state, the versions and sizes of the metadata and
 * archive being loaded, and which steps are done. LibraryIssue keeps one copy for callers and a
 * clone for the loading work, which is what it writes to its state file.
 */
public class LoadState implements Cloneable {

    public enum State {
        INVALID,
        INITIALIZED,
        DOWNLOADING,
        PROCESSING,
        PROCESSED
    }

    /**
     * A fresh object is INVALID, with both download sizes at -1 and every other field zero or
     * false, until its owner fills it in.
     */
    private State mState = State.INVALID;
    private int mMetadataVersion;
    private int mArchiveVersion;
    private long mMetadataDownloadSize = -1;
    private long mArchiveDownloadSize = -1;
    private boolean mDoneDownloading;
    private boolean mDoneExtracting;
    private boolean mDoneProcessing;
    private boolean mMandatoryPagesProcessed;
    private boolean mHasUnprocessedAdPages;
    private boolean mDownloadBegun;
    /**
     * Stays 0 until set. The load listener stores a download total only when it is positive and
     * fits in an int, so a total above Integer.MAX_VALUE leaves the previous value in place.
     */
    private int mExpectedTotalBytes;
    private long mCurrentDownloadSpeed;

    public State getState() {
        return mState;
    }

    /**
     * Only the state changes. A load failure, for example, resets the state to INITIALIZED while
     * the done flags and sizes keep their values.
     */
    public void setState(State state) {
        mState = state;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getArchiveVersion() {
        return mArchiveVersion;
    }

    public void setArchiveVersion(int archiveVersion) {
        mArchiveVersion = archiveVersion;
    }

    /**
     * -1 while unknown.
     */
    public long getMetadataDownloadSize() {
        return mMetadataDownloadSize;
    }

    public void setMetadataDownloadSize(long metadataDownloadSize) {
        mMetadataDownloadSize = metadataDownloadSize;
    }

    /**
     * -1 while unknown.
     */
    public long getArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    public void setArchiveDownloadSize(long archiveDownloadSize) {
        mArchiveDownloadSize = archiveDownloadSize;
    }

    public boolean isDoneDownloading() {
        return mDoneDownloading;
    }

    public void setDoneDownloading(boolean doneDownloading) {
        mDoneDownloading = doneDownloading;
    }

    public boolean isDoneExtracting() {
        return mDoneExtracting;
    }

    public void setDoneExtracting(boolean doneExtracting) {
        mDoneExtracting = doneExtracting;
    }

    public boolean isDoneProcessing() {
        return mDoneProcessing;
    }

    public void setDoneProcessing(boolean doneProcessing) {
        mDoneProcessing = doneProcessing;
    }

    /**
     * True once the pages needed for reading are processed, which may be before all processing
     * ends.
     */
    public boolean areMandatoryPagesProcessed() {
        return mMandatoryPagesProcessed;
    }

    public void setMandatoryPagesProcessed(boolean mandatoryPagesProcessed) {
        mMandatoryPagesProcessed = mandatoryPagesProcessed;
    }

    public boolean hasUnprocessedAdPages() {
        return mHasUnprocessedAdPages;
    }

    public void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages) {
        mHasUnprocessedAdPages = hasUnprocessedAdPages;
    }

    /**
     * True once a download has started for the issue.
     */
    public boolean hasDownloadBegun() {
        return mDownloadBegun;
    }

    public void setDownloadBegun(boolean downloadBegun) {
        mDownloadBegun = downloadBegun;
    }

    public int getExpectedTotalBytes() {
        return mExpectedTotalBytes;
    }

    public void setExpectedTotalBytes(int expectedTotalBytes) {
        mExpectedTotalBytes = expectedTotalBytes;
    }

    /**
     * Bytes per second; -1 while unknown.
     */
    public long getCurrentDownloadSpeed() {
        return mCurrentDownloadSpeed;
    }

    public void setCurrentDownloadSpeed(long currentDownloadSpeed) {
        mCurrentDownloadSpeed = currentDownloadSpeed;
    }

    /**
     * super.clone copies every field as it is. All fields are primitives or enum constants, so the
     * copy shares no mutable data with the original. That lets the two copies the class comment
     * describes change independently. Because the class implements Cloneable, the exception cannot
     * occur, so it is turned into an AssertionError rather than declared.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives the state, the two versions and the three done flags only. Sizes, the other progress
     * flags, the expected bytes and the speed do not appear in logs.
     */
    @Override
    public String toString() {
        return "LoadState{state=" + mState + ", metadataVersion=" + mMetadataVersion + ", archiveVersion=" + mArchiveVersion
                + ", doneDownloading=" + mDoneDownloading + ", doneExtracting=" + mDoneExtracting + ", doneProcessing=" + mDoneProcessing + "}";
    }
}
