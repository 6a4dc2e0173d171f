/*
 * Turns news feed provider callbacks into view models for a news list and pushes them to a weakly
 * held listener. The constructor registers with the provider, asks it to refresh only when it
 * holds no content, and at once posts a view model for whatever feed the provider already has.
 * Later results arrive through onNewsFeedUpdated, where a null feed means the load failed.
 * viewState gates every post so loaded content is never replaced by a loading or failure view.
 * onDestroy must be called to unregister from the provider.
 */
package fi.selbenix.maggio.library.news.newslist;

import kotlin.NoWhenBranchMatchedException;

import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl;
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator;

import java.lang.ref.WeakReference;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class ViewModelUpdater implements NewsFeedProviderImpl.NewsFeedUpdateListener {
    public static final int $stable = 8;
    private final NewsFeedProviderImpl newsFeedProvider;
    private final RemoteDataUpdateCoordinator remoteDataUpdateCoordinator;
    /**
     * Held weakly so this updater does not keep the listener alive; once it is collected, updates
     * are computed but not delivered.
     */
    private final WeakReference<Listener> listener;
    /**
     * Last posted state: it starts at INITIAL_LOADING and, once CONTENT_LOADED, only changes to
     * CONTENT_LOADED again.
     */
    private ViewState viewState;

    public interface Listener {
        void onViewModelUpdate(ViewModel viewModel);
    }

    public enum ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public ViewModelUpdater(NewsFeedProviderImpl newsFeedProvider, Listener listener, boolean showLoadingView, RemoteDataUpdateCoordinator remoteDataUpdateCoordinator) {
        this.newsFeedProvider = newsFeedProvider;
        this.remoteDataUpdateCoordinator = remoteDataUpdateCoordinator;
        this.listener = new WeakReference<>(listener);
        this.viewState = ViewState.VIEW_STATE_INITIAL_LOADING;
        newsFeedProvider.addListener(this);
        // The listener is added before this request, so an update triggered by the request can
        // still reach onNewsFeedUpdated.
        newsFeedProvider.updateOnlyIfNoContent(showLoadingView);
        postInitialViewModel();
    }

    private final void postInitialViewModel() {
        NewsFeed feed = this.newsFeedProvider.getFeed();
        if (feed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, feed);
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null);
        }
    }

    private final void postViewModelUpdate(ViewState newViewState, NewsFeed newsFeed) {
        ViewModel newLoadingViewModel;
        // Once content is shown, only further content updates replace it
        if (this.viewState == ViewState.VIEW_STATE_CONTENT_LOADED && newViewState != ViewState.VIEW_STATE_CONTENT_LOADED) {
            return;
        }
        if (newViewState == ViewState.VIEW_STATE_INITIAL_LOADING) {
            // The flag is the negation of isUpdating, so a coordinator update already in progress
            // yields false.
            newLoadingViewModel = ViewModel.Companion.newLoadingViewModel(!this.remoteDataUpdateCoordinator.isUpdating());
        } else if (newViewState == ViewState.VIEW_STATE_LOADING_FAILED) {
            newLoadingViewModel = ViewModel.Companion.newLoadingFailedViewModel();
        } else {
            if (newViewState != ViewState.VIEW_STATE_CONTENT_LOADED) {
                throw new NoWhenBranchMatchedException();
            }
            newLoadingViewModel = ViewModel.Companion.newLoadedViewModel(newsFeed);
        }
        this.viewState = newViewState;
        // viewState has already changed at this point, even if the listener is gone and nothing is
        // delivered.
        Listener listener = this.listener.get();
        if (listener != null) {
            listener.onViewModelUpdate(newLoadingViewModel);
        }
    }

    public final void onDestroy() {
        this.newsFeedProvider.removeListener(this);
    }

    @Override
    public void onNewsFeedUpdated(String feedUri, NewsFeed newsFeed) {
        if (newsFeed != null) {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, newsFeed);
        } else {
            postViewModelUpdate(ViewState.VIEW_STATE_LOADING_FAILED, null);
        }
    }
}
