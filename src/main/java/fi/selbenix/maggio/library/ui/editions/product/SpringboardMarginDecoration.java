/*
 * Sets item spacing for a grid RecyclerView backed by a ConcatAdapter. getItemOffsets maps each
 * child's view type to an EditionsSpringboardFragmentViewType by ordinal and finds the child's
 * position inside its own sub-adapter. It then splits one dimension-resource margin across the
 * GridLayoutManager's columns, so both outer edges and every gap between neighbouring columns come
 * to one margin.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.NoWhenBranchMatchedException;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType;

import org.jetbrains.annotations.NotNull;

public final class SpringboardMarginDecoration extends RecyclerView.ItemDecoration {
    public static final int $stable = 8;

    @NotNull
    private final GridLayoutManager layoutManager;

    public SpringboardMarginDecoration(@NotNull GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void getItemOffsets(@NotNull Rect outRect, @NotNull View view, @NotNull RecyclerView parent, @NotNull RecyclerView.State state) {
        // Any other adapter leaves the rect untouched, because the relative position used for the
        // column arithmetic comes from the ConcatAdapter.
        ConcatAdapter concatAdapter = null;
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter instanceof ConcatAdapter) {
            concatAdapter = (ConcatAdapter) adapter;
        }
        if (concatAdapter == null) {
            return;
        }

        int viewPosition = parent.getChildAdapterPosition(view);
        if (viewPosition == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

        RecyclerView.Adapter<?> parentAdapter = parent.getAdapter();
        if (parentAdapter == null) {
            return;
        }

        int viewType = parentAdapter.getItemViewType(viewPosition);
        int relativePosition = -1;
        // Takes the first sub-adapter that reports a position for this view; if none does,
        // relativePosition stays -1.
        for (RecyclerView.Adapter<? extends RecyclerView.ViewHolder> subAdapter : concatAdapter.getAdapters()) {
            relativePosition = concatAdapter.findRelativeAdapterPositionIn(subAdapter, viewHolder, viewPosition);
            if (relativePosition != -1) {
                break;
            }
        }

        int margin = view.getResources().getDimensionPixelSize(R.dimen.m_springboard_grid_view_spacing);
        // The ConcatAdapter's view type is used as an index into the enum's values, so
        // sub-adapters must return view types matching the enum's order.
        EditionsSpringboardFragmentViewType boardFragmentViewType = EditionsSpringboardFragmentViewType.values()[viewType];
        switch (boardFragmentViewType) {
            case EDITORIAL_HEADER:
                outRect.set(margin, margin/2, margin, margin/2);
                break;
            case PRODUCT: {
                int spanCount = this.layoutManager.getSpanCount();
                int spanIndex = relativePosition % spanCount;   // column within the row: 0 to spanCount - 1
                int spanPosition = relativePosition / spanCount; // which row

                // With margin 16 and spanCount 3, columns 0, 1 and 2 get left/right of 16/5, 11/10
                // and 6/16, so each inner gap is 5+11 or 10+6 = 16.
                outRect.left = margin - spanIndex * margin / spanCount;
                outRect.right = (spanIndex + 1) * margin / spanCount;

                // Row 0 gets a full top margin; later rows get half a margin on top plus the
                // previous row's half-margin bottom, which makes one margin between rows.
                if (spanPosition == 0) {
                    outRect.top = margin;
                } else {
                    outRect.top = margin / 2;
                }
                outRect.bottom = margin / 2;
                break;
            }
            case EDITION: {
                int spanCount = this.layoutManager.getSpanCount();
                // Columns count from relative position 1, so positions 1 to spanCount form the
                // first row.
                int spanIndex = (relativePosition - 1) % spanCount;
                outRect.left = margin - spanIndex * margin / spanCount;
                outRect.right = (spanIndex + 1) * margin / spanCount;
                outRect.bottom = outRect.top = margin / 2;
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
