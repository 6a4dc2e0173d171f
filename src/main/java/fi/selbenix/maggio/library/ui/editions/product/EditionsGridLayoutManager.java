/*
 * A grid layout manager that starts with two columns and recomputes its column count from its own
 * width before each layout pass.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

public final class EditionsGridLayoutManager extends GridLayoutManager {

    public static final int $stable = 8;

    private final int targetWidth;

    public EditionsGridLayoutManager(@NonNull Context context) {
        super(context, 2);

        targetWidth = context.getResources().getDimensionPixelSize(R.dimen.m_editions_grid_cell_target_width);
    }

    private final void updateSpanCount() {
        // Fit as many target-width cells as possible, clamped to 2..5 columns
        int i = (int) Math.floor((float) getWidth() / this.targetWidth);
        // For example, a width of 1080 px with a 300 px target gives floor(3.6) = 3. Before the
        // view is measured the width is 0, which is raised to 2.
        if (i < 2 ) {
            i = 2;
        }

        if (i > 5 ) {
            i = 5;
        }

        setSpanCount(i);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        // The span count is set before super lays out the children, so this pass already uses the
        // new column count.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }
}
