/*
 * Applies grid spacing to the edition bookmarks list, which has a leading header followed by
 * bookmark cells across the columns of the given GridLayoutManager. View types are read as
 * EditionBookmarksFragmentViewType ordinals. A bookmark's column assumes the header sits at
 * adapter position 0.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragmentViewType;

public final class EditionBookmarksFragmentMarginDecoration extends RecyclerView.ItemDecoration {
    public static final int $stable = 8;

    private final GridLayoutManager layoutManager;

    public EditionBookmarksFragmentMarginDecoration(@NonNull GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter != null) {
            int viewType = adapter.getItemViewType(parent.getChildAdapterPosition(view));
            Resources resources = view.getResources();
            int spacing = resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing);
            int halfSpacing;
            EditionBookmarksFragmentViewType gridItem = EditionBookmarksFragmentViewType.values()[viewType];

            // The header is inset by the full spacing at the top and sides and by half at the
            // bottom.
            if (gridItem == EditionBookmarksFragmentViewType.HEADER) {
                halfSpacing = spacing / 2;
                outRect.set(spacing, spacing, spacing, halfSpacing);
            } else if (gridItem == EditionBookmarksFragmentViewType.BOOKMARK) {
                int spanCount = layoutManager.getSpanCount();
                // The header occupies the first adapter position
                int index = position - 1;
                int column = index % spanCount;
                // Each column takes a share of the spacing. With spacing 12 and 2 columns, column
                // 0 gets left 12 and right 6, and column 1 gets left 6 and right 12. So both outer
                // edges and the middle gap are 12 pixels.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                halfSpacing = spacing / 2;
                // Half above and half below each row adds up to a full spacing between consecutive
                // rows.
                outRect.top = halfSpacing;
                outRect.bottom = halfSpacing;
            }
        }
    }
}
