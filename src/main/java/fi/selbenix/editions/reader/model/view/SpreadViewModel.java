/*
 * Wraps a spread and the page view models for its pages, or builds a one-page spread for an
 * inserted slot ad. For a real Spread it creates one PageViewModel per page and passes itself as
 * their spread. The left, right, first and last page getters ask the Spread for the Page and map
 * it back to the matching view model. The slot ad form builds a placeholder PageViewModel and a
 * new Spread whose left page is that placeholder's Page.
 */
package fi.selbenix.editions.reader.model.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.SlotAdInfo;
import fi.selbenix.editions.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue subrunner class providing information for particular spread levels of the application.
 */
public class SpreadViewModel {

    private final Spread mSpread;
    private final List<PageViewModel> mPageViewModels;
    private final SlotAdInfo mSlotAdInfo;
    /**
     * Starts at the spread's index and is raised by IssueViewModel when slot spreads are inserted
     * before it; the Spread object keeps its own value.
     */
    private int mIndexInIssue;

    public SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);
        mSlotAdInfo = null;
        mIndexInIssue = spread.getIndexInIssue();
    }

    public SpreadViewModel(SlotAdInfo slotAdInfo, int addToIssueIndex, int indexInIssue, IssueViewModel issueViewModel) {
        mPageViewModels = new ArrayList<>();
        // Passes this before mSpread is assigned, which works because the PageViewModel
        // constructor only stores the reference.
        PageViewModel pageViewModel = new PageViewModel(slotAdInfo, indexInIssue, this, issueViewModel);
        mPageViewModels.add(pageViewModel);
        mSpread = new Spread();
        mSpread.setIndexInIssue(addToIssueIndex);
        mSpread.setForcedPageOrientation(Orientation.INVALID);
        mSpread.setLeftPage(pageViewModel.getPage());
        mSpread.setIssue(issueViewModel.getIssue());
        mSlotAdInfo = slotAdInfo;
        // The spread index in the issue is also tracked in this view model.
        mIndexInIssue = addToIssueIndex;
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages, IssueViewModel issueViewModel) {
        List<PageViewModel> pageViewModels = new ArrayList<PageViewModel>();
        for (Page page : pages) {
            pageViewModels.add(new PageViewModel(page, this, issueViewModel));
        }

        return pageViewModels;
    }

    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    /**
     * Compares by reference rather than equals, so only the exact Page instances held by this
     * spread match. A null page or a page from another spread gives null.
     */
    public @Nullable PageViewModel getPageViewModelForPage(@Nullable Page page) {

        if (page == null) {
            return null;
        }

        for (PageViewModel pageViewModel : mPageViewModels) {
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }

        return null;
    }

    /**
     * Returns the live list, which IssueViewModel iterates to shift page indices.
     */
    public @NonNull List<PageViewModel> getPages() { return mPageViewModels; }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public Spread getSpread() {
        return mSpread;
    }

    public void incrementIndexInIssue() {
        ++mIndexInIssue;
    }

    public boolean isSlotAdSpread() { return mSlotAdInfo != null; }

    /**
     * Reads the flag from the Page behind the last page view model, so it needs getLastPage to
     * find one.
     */
    public boolean noAdsAfter() {
        return getLastPage().getPage().isNoAdsAfter();
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
