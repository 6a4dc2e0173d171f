/*
 * A grid layout manager for the springboard that sets its column count before each layout. It
 * prefers a per-device-size count from SpringboardConfig and otherwise fits cells of a target
 * width. The device size is read from the device_size string resource on every pass.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.model.SpringboardConfig;
import fi.selbenix.maggio.library.standalone.R;

public final class SpringboardGridLayoutManager extends GridLayoutManager {
    public static final int $stable = 8;
    private final Context context;
    private final SpringboardConfig springboardConfig;
    private final int targetWidth;

    public SpringboardGridLayoutManager(@NonNull Context context, @NonNull SpringboardConfig springboardConfig) {
        super(context, 2);
        this.context = context;
        this.springboardConfig = springboardConfig;
        targetWidth = context.getResources().getDimensionPixelSize(R.dimen.m_editions_grid_cell_target_width);
    }

    private final void updateSpanCount() {
        Integer columns;
        Resources resources = context.getResources();
        String string = resources.getString(R.string.device_size);
        // Switches on the string's hash, then confirms with equals, so a different string that
        // shares a hash still ends in null.
        switch ((string.hashCode())) {
            case -2027021641:
                if (string.equals("large_landscape")) {
                    // A null from any of these config getters is handled like an unknown device
                    // size and falls through to the width-based fit.
                    columns = springboardConfig.getColumnsLargeLandscape();
                    break;
                }
                columns = null;
                break;
            case -1876122593:
                if (string.equals("large_portrait")) {
                    columns = springboardConfig.getColumnsLargePortrait();
                    break;
                }
                columns = null;
                break;
            case 950483747:
                if (string.equals("compact")) {
                    columns = springboardConfig.getColumnsCompactPortrait();
                    break;
                }
                columns = null;
                break;
            default:
                // A device size other than the three listed has no configured count.
                columns = null;
        }
        // Without a configured column count, fit target-width cells clamped to 2..5 columns
        if (columns == null) {
            // This is the same fit as in EditionsGridLayoutManager: a width of 700 px with a 250
            // px target gives floor(2.8) = 2. A configured count, by contrast, is used as is,
            // without clamping.
            columns = (int) Math.floor((float) getWidth() / this.targetWidth);
            if (columns < 2) {
                columns = 2;
            }

            if (columns > 5) {
                columns = 5;
            }
        }

        setSpanCount(columns);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        // Runs before super, so the current configuration and width decide the columns for this
        // pass.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }
}
