/*
 * Wraps an Issue in spread and page view models and lets slot ad spreads be inserted into them.
 * The constructor builds one SpreadViewModel per spread, and each spread creates its own
 * PageViewModels. It then collects those same page instances into an issue-wide page list by
 * looking each page up in the spreads. addSlotInfos later inserts a one-page spread per slot ad
 * into both lists and shifts the tracked indices of everything after it. The remaining getters
 * mostly pass through to the Issue.
 */
package fi.selbenix.editions.reader.model.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.editions.reader.model.Article;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.SlotAdInfo;
import fi.selbenix.editions.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue subrunner class providing information for particular issue levels of the application.
 */
public class IssueViewModel {

    private final Issue mIssue;
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // Spreads must be built first, because createPageViewModels searches mSpreads, which would
        // otherwise still be null.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        mPages = createPageViewModels(issue.getPages());
    }

    /**
     * Reuses the page view models owned by the spreads instead of creating new ones, matching them
     * by Page identity, so both lists share the same instances. A page that belongs to no spread
     * throws IllegalStateException.
     */
    private @Nullable List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> pageViewModels = new ArrayList<PageViewModel>();
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) {
                    break;
                }
            }
            if (pageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }
            pageViewModels.add(pageViewModel);
        }

        return pageViewModels;
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads, IssueViewModel issueViewModel) {
        List<SpreadViewModel> spreadViewModels = new ArrayList<SpreadViewModel>();
        for (Spread spread : spreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }

        return spreadViewModels;
    }

    /**
     * Slot spread indices count spreads as they were before any insertion, so addedSpreadCount
     * shifts each one by the number of spreads already inserted. Infos with indices 3 and 6 land
     * at list positions 3 and 7.
     */
    public void addSlotInfos(List<SlotAdInfo> slotInfos) {
        int addedSpreadCount = 0;
        for (SlotAdInfo slotInfo : slotInfos) {
            int addedToIndex = slotInfo.getSpreadIndex() + addedSpreadCount;
            SpreadViewModel spreadViewModel = mSpreads.get(addedToIndex);
            // The new spread takes over the issue index of the first page of the spread it is
            // inserted before, and its placeholder page goes to that position in mPages. The
            // displaced spread and every later one are shifted up by one below.
            int indexInIssue = spreadViewModel.getFirstPage().getIndexInIssue();
            SpreadViewModel newSpreadViewModel = new SpreadViewModel(
                    slotInfo, addedToIndex, indexInIssue, this);
            mPages.add(indexInIssue, newSpreadViewModel.getLeftPage());
            mSpreads.add(addedToIndex, newSpreadViewModel);

            // Only the indices tracked in the view models are incremented; the underlying Spread
            // and Page objects keep their original indices.
            for (addedToIndex = addedToIndex + 1; addedToIndex < mSpreads.size(); ++addedToIndex) {
                spreadViewModel = mSpreads.get(addedToIndex);
                spreadViewModel.incrementIndexInIssue();
                List<PageViewModel> pageViewModels = spreadViewModel.getPages();
                for (PageViewModel pageViewModel : pageViewModels) {
                    pageViewModel.incrementIndexInIssue();
                }
            }

            ++addedSpreadCount;
        }
    }

    public String getAdSlotName() { return mIssue.getAdSlotName(); }

    public File getAdsContainerPath() { return mIssue.getAdsContainerPath(); }

    /**
     * Never returns null: a missing table of contents becomes a new empty list.
     */
    public @NonNull List<Article> getArticlesForToc() {
        List<Article> articles = mIssue.getArticlesForToc();
        if (articles != null) {
            return articles;
        } else {
            return new ArrayList<Article>();
        }
    }

    public @NonNull String getGuid() {
        return mIssue.getGUID();
    }

    public String getID() { return mIssue.getID(); }

    public Issue getIssue() { return mIssue; }

    public String getProduct() {
        return mIssue.getProduct();
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public String getProductTag() {
        return mIssue.getProductTag();
    }

    public SpreadViewModel getSpread(int index) {
        return mSpreads.get(index);
    }

    /**
     * Returns a fresh array, so changing the array does not change this model, but its elements
     * are the shared view model instances.
     */
    public SpreadViewModel[] getSpreads() {
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public String getTitle() { return mIssue.getTitle(); }

    public int pageCount() {
        return mPages.size();
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }
}
