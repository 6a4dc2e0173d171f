/*
 * Presents one page to the view layer, either by wrapping a real Page from a spread or by standing
 * in for an inserted slot ad. The slot ad form builds its own Page flagged as a slot ad page. That
 * Page gets portrait and landscape orientations of size 1x1 and a single 1x1 thumbnail, and the
 * view model keeps the SlotAdInfo whose flight it exposes. Each instance tracks its own index in
 * the issue, set from the page or the caller and raised by IssueViewModel when slot spreads are
 * inserted ahead of it.
 */
package fi.selbenix.editions.reader.model.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Article;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.SlotAdInfo;
import fi.selbenix.editions.reader.model.Thumbnail;

import java.util.ArrayList;

/**
 * Page subrunner class providing information for particular page levels of the application.
 */
public class PageViewModel {


    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    /**
     * Starts at the page's index but changes only through incrementIndexInIssue, so after slot ad
     * inserts it can differ from the Page's own getIndexInIssue.
     */
    private int mIndexInIssue;
    /**
     * Null for view models wrapping a real Page; a non-null value marks a slot ad placeholder.
     */
    private final SlotAdInfo mSlotAdInfo;

    public PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        mIndexInIssue = page.getIndexInIssue();
        mSlotAdInfo = null;
    }

    // Here we create a more or less fake page to indicate the position of the slot ad insert.
    public PageViewModel(
            SlotAdInfo slotAdInfo, int indexInIssue, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(indexInIssue);
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;

        // portrait and landscape PageOrientations with placeholder sizes
        createSlotAdPageOrientations(mPage);

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    private PageOrientation createPageOrientation(Orientation orientation, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);

        // the case of the slot ad page is always the same but it needs some minimal values to indicate that
        // this page is not a regular page in the issue
        pageOrientation.setPageSize(new Size(1.0f, 1.0f));

        // The thumbnail is given only a size and its file reference stays unset, so
        // getFileReference on it returns null.
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0f, 1.0f));

        ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
        thumbnails.add(thumbnail);
        pageOrientation.setThumbnails(thumbnails);

        return pageOrientation;
    }

    /**
     * Writes to mPage rather than to the parameter, so it relies on mPage already being assigned;
     * the constructor passes mPage itself.
     */
    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Orientation.LANDSCAPE, page));
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public String getAnalyticsID() { return mPage.getAnalyticsID(); }

    public @NonNull String getGuid() { return mPage.getGuid(); }

    public int getIndexInIssue() { return mIndexInIssue; }

    public IssueViewModel getIssue() { return mIssueViewModel; }

    /**
     * Kicker and title come from the page's article and are null when the page has none, as with a
     * placeholder Page built here without an article being set.
     */
    public String getKicker() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getKicker();
    }

    public Page getPage() {
        return mPage;
    }

    public @Nullable PageOrientation getPageOrientation(Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    /**
     * Null for regular pages; otherwise the flight carried by the slot ad info.
     */
    public SlotAdFlight getSlotAdFlight() { return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null; }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getTitle();
    }

    public void incrementIndexInIssue() { ++mIndexInIssue; }

    /**
     * True both for pages the Page model marks as ads and for slot ad placeholders.
     */
    public boolean isAdPage() {
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
