/*
 * Shows one horizontal row of news items: a HorizontalScrollView wraps a single FrameLayout, and
 * each item view is placed in it at its frame. setRowData stores the row's frames, sizes the
 * content width and resets the scroll position when the row changes. reloadItems then clears the
 * current item views and asks the delegate for the background and for one view per index. Placed
 * views are tracked by index and handed back through releaseView when removed. The delegate is
 * held weakly, and when it is gone no views are created or released.
 */
package fi.selbenix.maggio.library.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import fi.selbenix.maggio.library.n3k.LayoutExtensionsKt;
import fi.selbenix.maggio.library.n3k.LayoutFloatExtensionsKt;
import fi.selbenix.maggio.library.n3k.LayoutRect;
import fi.selbenix.maggio.library.n3k.LayoutSize;
import fi.selbenix.maggio.library.n3k.ViewExtensionsKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class News3000RowScrollViewController {
    public static final int $stable = 8;
    /**
     * Held weakly, so this controller never keeps its delegate alive; each delegate call is
     * skipped when the reference was never set or has been cleared.
     */
    private WeakReference<News3000RowScrollViewControllerDelegate> delegate;
    private int rowIndex;
    /**
     * Starts as an empty list, so reloadItems before any setRowData displays no items.
     */
    private List<LayoutRect> row = CollectionsKt.emptyList();
    private final HorizontalScrollView scrollView;
    /**
     * Item views now in contentView, keyed by their index in row; an index present here is not
     * requested from the delegate again until removeAllViews clears the map.
     */
    private Map<Integer, NewsItemView> views = new LinkedHashMap();
    private final FrameLayout contentView;

    /**
     * Supplies item views and the row background on demand, and takes item views back through
     * releaseView once this controller has detached them.
     */
    public interface News3000RowScrollViewControllerDelegate {
        List<LayoutRect> itemFrames(News3000RowScrollViewController rowController);

        void releaseView(NewsItemView view, News3000RowScrollViewController rowController);

        Integer scrollableBackground(News3000RowScrollViewController rowController);

        NewsItemView viewAt(int n, News3000RowScrollViewController rowController);
    }

    /**
     * The layout params read back after addView are the ones the scroll view generated for its
     * child. Height -1 matches the parent, and width starts at 0 until setRowData sizes the
     * content.
     */
    public News3000RowScrollViewController(Context context) {
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        this.scrollView = horizontalScrollView;
        FrameLayout frameLayout = new FrameLayout(context);
        this.contentView = frameLayout;
        frameLayout.setScrollContainer(true);
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        horizontalScrollView.addView(frameLayout);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        layoutParams.height = -1;
        layoutParams.width = 0;
        frameLayout.setLayoutParams(layoutParams);
    }

    public final HorizontalScrollView getScrollView() {
        return this.scrollView;
    }

    public final WeakReference<News3000RowScrollViewControllerDelegate> getDelegate() {
        return this.delegate;
    }

    public final void setDelegate(WeakReference<News3000RowScrollViewControllerDelegate> weakReference) {
        this.delegate = weakReference;
    }

    public final int getRowIndex() {
        return this.rowIndex;
    }

    /**
     * Does not add or remove item views, so reloadItems must follow to show the new row. The width
     * is the union of all frames, begun from a zero rect, plus the first frame's x; a union width
     * of 220 and a first x of 10 give 230 dp. The scroll position returns to the start only when
     * the row index changes, so setting the same row again keeps where the user had scrolled.
     */
    public final void setRowData(List<LayoutRect> frames, int rowIndex) {
        List<LayoutRect> listNormalizeYOrigin = News3000ListControllerKt.normalizeYOrigin(frames);
        this.row = listNormalizeYOrigin;
        boolean z = rowIndex != this.rowIndex;
        this.rowIndex = rowIndex;
        LayoutRect zero = LayoutRect.Companion.getZero();
        Iterator<LayoutRect> it = listNormalizeYOrigin.iterator();
        while (it.hasNext()) {
            zero = zero.union((LayoutRect) it.next());
        }
        LayoutSize size = zero.getSize();
        double width = size.getWidth();
        LayoutRect layoutRect = CollectionsKt.firstOrNull(this.row);
        size.setWidth(width + (layoutRect != null ? layoutRect.getX() : 0.0d));
        setContentSize(size);
        if (z) {
            this.scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Releases every item view to the delegate but keeps the row frames, content width and row
     * index.
     */
    public final void prepareForReuse() {
        removeAllViews();
    }

    /**
     * Clearing first is required: displayItem skips any index already in views, so without it
     * stale item views would stay in place. A missing delegate or a null background leaves the
     * content with color 0, which is transparent.
     */
    public final void reloadItems() {
        News3000RowScrollViewControllerDelegate news3000RowScrollViewControllerDelegate;
        Integer background;
        removeAllViews();
        FrameLayout frameLayout = this.contentView;
        WeakReference<News3000RowScrollViewControllerDelegate> weakReference = this.delegate;
        frameLayout.setBackgroundColor((weakReference == null || (news3000RowScrollViewControllerDelegate = weakReference.get()) == null || (background = news3000RowScrollViewControllerDelegate.scrollableBackground(this)) == null) ? 0 : background.intValue());
        Iterator<Integer> it = getVisibleIndexes().iterator();
        while (it.hasNext()) {
            displayItem(((Number) it.next()).intValue());
        }
    }

    /**
     * Detaches the scroll view only when its parent is a ViewGroup; a controller that is not
     * attached is left as is.
     */
    public final void removeFromParent() {
        ViewGroup viewGroup = null;
        ViewParent parent = this.scrollView.getParent();
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        }
        if (viewGroup != null) {
            viewGroup.removeView(this.scrollView);
        }
    }

    /**
     * Each call replaces any touch listener set before; a null listener hands touches back to the
     * scroll view's own handling.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    public final void setScrollingEnabled(boolean scrollingEnabled) {
        View view = this.scrollView;
        if (scrollingEnabled) {
            view.setOnTouchListener(null);
        } else {
            view.setOnTouchListener(new ScrollPreventingOnTouchListener());
        }
    }

    /**
     * The width is the size in dp converted to pixels and truncated to int, while height stays -1
     * to match the scroll view. The cast holds because the content view's parent is the
     * HorizontalScrollView, which is a FrameLayout.
     */
    private final void setContentSize(LayoutSize size) {
        ViewGroup.LayoutParams layoutParams = this.contentView.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) layoutParams;
        layoutParams2.height = -1;
        layoutParams2.width = (int) LayoutFloatExtensionsKt.dpToPixels(size.getWidth());
        this.contentView.setLayoutParams(layoutParams2);
    }

    // Every item in the row is currently reported as visible.
    public final List<Integer> getVisibleIndexes() {
        Rect rect = new Rect();
        this.scrollView.getHitRect(rect);
        List<LayoutRect> list = this.row;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator<LayoutRect> it = list.iterator();
        // Produces indexes 0 up to the row size minus one, in order, so a three-frame row gives
        // [0, 1, 2]; the negative check only throws if the count overflows int.
        int i = 0;
        while (it.hasNext()) {
            LayoutRect next = it.next();
            int nextIndex = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            arrayList.add(Integer.valueOf(i));
            i = nextIndex;
        }
        return arrayList;
    }

    /**
     * The index must be within row, since its frame is read with row.get. A view is placed and
     * recorded only when the delegate is alive and returns non-null; otherwise the index stays
     * absent and the next reload asks again.
     */
    private final void displayItem(int index) {
        News3000RowScrollViewControllerDelegate news3000RowScrollViewControllerDelegate;
        if (this.views.get(Integer.valueOf(index)) == null) {
            WeakReference<News3000RowScrollViewControllerDelegate> weakReference = this.delegate;
            NewsItemView view = null;
            if (weakReference != null && (news3000RowScrollViewControllerDelegate = weakReference.get()) != null) {
                view = news3000RowScrollViewControllerDelegate.viewAt(index, this);
            }
            if (view != null) {
                LayoutExtensionsKt.setFrame(view, this.row.get(index));
                this.views.put(Integer.valueOf(index), view);
                this.contentView.addView(view);
            }
        }
    }

    /**
     * Each view is reset, detached from the content view, then offered back to the delegate; with
     * no live delegate the view is simply dropped after detaching.
     */
    private final void removeViews(Collection<? extends NewsItemView> views) {
        Iterator<? extends NewsItemView> it = views.iterator();
        while (it.hasNext()) {
            NewsItemView newsItemView = (NewsItemView) it.next();
            newsItemView.prepareForReuse();
            ViewExtensionsKt.removeFromParent(newsItemView);
            News3000RowScrollViewControllerDelegate news3000RowScrollViewControllerDelegate = null;
            WeakReference<News3000RowScrollViewControllerDelegate> weakReference = this.delegate;
            if (weakReference != null) {
                news3000RowScrollViewControllerDelegate = weakReference.get();
            }
            if (news3000RowScrollViewControllerDelegate != null) {
                news3000RowScrollViewControllerDelegate.releaseView(newsItemView, this);
            }
        }
    }

    /**
     * Copies the tracked views and empties the map before releasing them, so the map is already
     * empty while delegate callbacks run and no map is iterated while it changes.
     */
    private final void removeAllViews() {
        List<NewsItemView> viewList = CollectionsKt.toList(this.views.values());
        this.views.clear();
        removeViews(viewList);
    }
}
