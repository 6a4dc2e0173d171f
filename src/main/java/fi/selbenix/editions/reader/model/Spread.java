package fi.selbenix.editions.reader.model;

import androidx.annotation.Nullable;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * What is shown side by side: a left page, a right page, or both. A cover has only a right page
 * and a back page or an ad only a left one.
 */
public class Spread {
    @Nullable private Page mLeftPage;
    @Nullable private Page mRightPage;
    @Nullable private Issue mIssue;
    private int mIndexInIssue;
    private Orientation mForcedPageOrientation = Orientation.INVALID;

    @Nullable public Page getLeftPage() {
        return mLeftPage;
    }

    public void setLeftPage(@Nullable Page leftPage) {
        mLeftPage = leftPage;
    }

    @Nullable public Page getRightPage() {
        return mRightPage;
    }

    public void setRightPage(@Nullable Page rightPage) {
        mRightPage = rightPage;
    }

    /**
     * The left page when there is one, else the right.
     */
    @Nullable public Page getFirstPage() {
        return mLeftPage != null ? mLeftPage : mRightPage;
    }

    /**
     * The right page when there is one, else the left.
     */
    @Nullable public Page getLastPage() {
        return mRightPage != null ? mRightPage : mLeftPage;
    }

    /**
     * Left page first.
     */
    public List<Page> getPages() {
        List<Page> pages = new ArrayList<>(2);
        if (mLeftPage != null) {
            pages.add(mLeftPage);
        }
        if (mRightPage != null) {
            pages.add(mRightPage);
        }
        return pages;
    }

    public int getPageCount() {
        return (mLeftPage != null ? 1 : 0) + (mRightPage != null ? 1 : 0);
    }

    @Nullable public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(@Nullable Issue issue) {
        mIssue = issue;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    /**
     * INVALID when the spread may be shown in either orientation.
     */
    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public void setForcedPageOrientation(Orientation forcedPageOrientation) {
        mForcedPageOrientation = forcedPageOrientation;
    }

    @Override
    public String toString() {
        return "Spread{index=" + mIndexInIssue + ", left=" + mLeftPage + ", right=" + mRightPage + "}";
    }
}
