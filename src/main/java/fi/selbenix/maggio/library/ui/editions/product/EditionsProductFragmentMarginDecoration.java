/*
 * Adds spacing in the editions product grid, whose adapter is a ConcatAdapter joining a
 * latest-edition item, headers and edition cells. Offsets are set only when the adapter is a
 * ConcatAdapter and the view has a position. The view type comes from the concatenated adapter and
 * is read as an EditionsProductFragmentViewType ordinal. An edition's column, however, is derived
 * from its position inside its own sub adapter, so each sub adapter's cells start again at column
 * 0 after its first item.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

public final class EditionsProductFragmentMarginDecoration extends RecyclerView.ItemDecoration {
    public static final int $stable = 8;

    private final GridLayoutManager layoutManager;

    public EditionsProductFragmentMarginDecoration(@NonNull GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        ConcatAdapter concatAdapter;
        if (adapter instanceof ConcatAdapter) {
            concatAdapter = (ConcatAdapter) adapter;
        } else {
            concatAdapter = null;
        }

        if (concatAdapter != null) {
            int position = parent.getChildAdapterPosition(view);
            // A view with no adapter position gets no offsets, and outRect is left as passed in.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            RecyclerView.Adapter<?> innerAdapter = parent.getAdapter();
            if (innerAdapter != null) {
                int viewType = innerAdapter.getItemViewType(position);
                // Position of the item within the sub adapter that contains it
                int relativePosition = -1;
                // Asks each sub adapter in order until one reports a relative position other than
                // -1. If none does, relativePosition stays -1.
                for (RecyclerView.Adapter<? extends RecyclerView.ViewHolder> subAdapter : concatAdapter.getAdapters()) {
                    relativePosition = concatAdapter.findRelativeAdapterPositionIn(subAdapter, holder, position);
                    if (relativePosition != -1) {
                        break;
                    }
                }
                Resources resources = view.getResources();
                int spacing = resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing);
                EditionsProductFragmentViewType gridItem = EditionsProductFragmentViewType.values()[viewType];
                int column;
                switch (gridItem) {
                    case LATEST_EDITION:
                        // The latest edition gets the full spacing on top and both sides, and half
                        // below.
                        outRect.set(spacing, spacing, spacing, spacing / 2);
                        return;
                    case HEADER:
                        column = spacing / 2;
                        outRect.set(spacing, column, spacing, column);
                        return;
                    case EDITION:
                        column = layoutManager.getSpanCount();
                        // Subtracting 1 skips the sub adapter's first item. For example, relative
                        // position 4 in a 3-column grid gives index 3, which is column 0.
                        int index = relativePosition - 1;
                        int columnIndex = index % column;
                        // This uses the same column split as the other grids: the outer edges and
                        // each gap between columns total one full spacing.
                        outRect.left = spacing - columnIndex * spacing / column;
                        outRect.right = (columnIndex + 1) * spacing / column;

                        // The variable column is reused here to hold half the spacing, used as the
                        // top and bottom inset.
                        column = spacing / 2;
                        outRect.top = column;
                        outRect.bottom = column;
                        return;
                    // Any other view type leaves the offsets as they are.
                    default:
                }
            }
        }
    }
}
