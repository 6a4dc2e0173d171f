/*
 * Shows a swipe-refresh spinner while the coordinator reports an update and hides it otherwise.
 * The constructor places the spinner at a fixed offset taken from resources and matches it to the
 * current state. After that, each start or finish event re-reads isUpdating. The controller does
 * not register itself, so its owner must add it as a coordinator listener. A null view turns every
 * update into a no-op.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;

public final class RemoteDataUpdatingIndicatorController implements RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener {
    public static final int $stable = 8;
    private final SwipeRefreshLayout remoteDataLoadingIndicatorView;
    private final RemoteDataUpdateCoordinator remoteDataUpdateCoordinator;

    public RemoteDataUpdatingIndicatorController(SwipeRefreshLayout remoteDataLoadingIndicatorView, Context context, RemoteDataUpdateCoordinator remoteDataUpdateCoordinator) {
        this.remoteDataLoadingIndicatorView = remoteDataLoadingIndicatorView;
        this.remoteDataUpdateCoordinator = remoteDataUpdateCoordinator;
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position);
        SwipeRefreshLayout swipeRefreshLayout = this.remoteDataLoadingIndicatorView;
        if (swipeRefreshLayout != null) {
            // Start and end offsets are equal, so the spinner stays at that one position.
            swipeRefreshLayout.setProgressViewOffset(false, dimensionPixelSize, dimensionPixelSize);
        }
        // Picks up an update that may already be running when the controller is created.
        updateIndicator();
    }

    private final void updateIndicator() {
        SwipeRefreshLayout swipeRefreshLayout = this.remoteDataLoadingIndicatorView;
        if (swipeRefreshLayout != null) {
            // State is read from the coordinator rather than from the event that arrived, so both
            // callbacks share this method.
            if (this.remoteDataUpdateCoordinator.isUpdating()) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(true);
                return;
            }
            // GONE also removes the view from layout while no update runs.
            swipeRefreshLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onFinishedUpdatingData() {
        updateIndicator();
    }

    @Override
    public void onStartedUpdatingData() {
        updateIndicator();
    }
}
