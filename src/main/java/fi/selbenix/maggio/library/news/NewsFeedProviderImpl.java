/*
 * Wraps a downloader for one feed URL, caches the last feed it received, and passes each update to
 * registered listeners and then to a shared flow. preload, update and updateOnlyIfNoContent first
 * check two optional skip rules: the app is in the background, or the section is not visible. When
 * a rule applies, they re-post the cached feed, which may be null, instead of downloading.
 * Downloads finish through onNewsFeedDownloaded, which stores any non-null result, records a
 * breadcrumb and posts the cached feed. The updating flag is set by preload and cleared by that
 * callback, so repeated preloads while a download is pending do nothing.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NewsFeedProviderImpl implements NewsFeedProvider, NewsFeedDownloader.Listener {
    public static final int $stable = 8;

    @NotNull
    private final String url;
    private final boolean skipUpdatesWhenInvisible;
    private final boolean skipUpdatesInBackground;

    @NotNull
    private final Function0<Boolean> appIsInBackgroundProvider;

    @NotNull
    private final Function0<Boolean> sectionIsVisibleProvider;

    @NotNull
    private final ArrayList<NewsFeedUpdateListener> newsFeedUpdateListeners;

    @NotNull
    private final NewsFeedDownloader newsFeedDownloader;

    @NotNull
    private final MutableSharedFlow<NewsFeed> feedUpdatedPublisher;

    /**
     * Holds the last non-null download result and is null until the first one arrives; a later
     * null result does not clear it.
     */
    @Nullable
    private NewsFeed feed;
    /**
     * Set to true only by preload, and cleared by any download result.
     */
    private boolean updating;

    public NewsFeedProviderImpl(
        @NotNull String url,
        boolean skipUpdatesWhenInvisible,
        boolean skipUpdatesInBackground,
        @NotNull Function0<Boolean> appIsInBackgroundProvider,
        @NotNull Function0<Boolean> sectionIsVisibleProvider,
        @NotNull Function1<NewsFeedDownloader.Listener, NewsFeedDownloader> downloaderFactory
    ) {
        this.url = url;
        this.skipUpdatesWhenInvisible = skipUpdatesWhenInvisible;
        this.skipUpdatesInBackground = skipUpdatesInBackground;
        this.appIsInBackgroundProvider = appIsInBackgroundProvider;
        this.sectionIsVisibleProvider = sectionIsVisibleProvider;
        this.newsFeedUpdateListeners = new ArrayList<>();
        // The downloader gets this object as its listener, so its results arrive at
        // onNewsFeedDownloaded.
        this.newsFeedDownloader = downloaderFactory.invoke(this);
        // With no replay and a one-slot buffer that drops the oldest value, tryEmit never fails.
        // New collectors get no past feed, and a slow collector sees only the newest unreceived
        // one.
        this.feedUpdatedPublisher = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST);
    }

    private final void postFeedUpdated(NewsFeed feed) {
        // Iterates over a copy, so a listener may add or remove listeners from inside its callback
        // without breaking the loop.
        List<NewsFeedUpdateListener> listeners = new ArrayList<>(newsFeedUpdateListeners);
        for (NewsFeedUpdateListener listener : listeners) {
            listener.onNewsFeedUpdated(getUrl(), feed);
        }
        feedUpdatedPublisher.tryEmit(feed);
    }

    private final boolean skipBackgroundUpdate() {
        return skipUpdatesInBackground && appIsInBackgroundProvider.invoke();
    }

    private final boolean skipInvisibleUpdate() {
        return skipUpdatesWhenInvisible && !sectionIsVisibleProvider.invoke();
    }

    private final boolean skipUpdate() {
        // Example: if skipUpdatesInBackground is true and the app is in the background, the update
        // is skipped whatever the section's visibility.
        return skipBackgroundUpdate() || skipInvisibleUpdate();
    }

    private final void updateContent(boolean forceUpdate) {
        newsFeedDownloader.download(forceUpdate);
    }

    public final void addListener(@NotNull NewsFeedUpdateListener listener) {
        newsFeedUpdateListeners.add(listener);
    }

    @Override
    @Nullable
    public NewsFeed getFeed() {
        return feed;
    }

    @Override
    @NotNull
    public Flow<NewsFeed> getFeedUpdated() {
        return feedUpdatedPublisher;
    }

    @Override
    @NotNull
    public String getUrl() {
        return url;
    }

    @Override
    public void onNewsFeedDownloaded(@Nullable NewsFeed newsFeed) {
        // Cleared first, so that even a null result lets the next preload start a download.
        updating = false;
        if (newsFeed != null) {
            this.feed = newsFeed;
            RichieErrorReporting errorReporting = RichieErrorReporting.INSTANCE;
            Collection<?> items = newsFeed.getItems();
            String str = "Feed " + getUrl() + " has been updated with " + (items != null ? Integer.valueOf(items.size()) : null) + " items";
            errorReporting.addBreadcrumb(str);
        } else {
            RichieErrorReporting errorReporting2 = RichieErrorReporting.INSTANCE;
            String str2 = "Feed " + getUrl() + " has been updated with a null";
            errorReporting2.addBreadcrumb(str2);
        }
        // Posts the cached feed, not the argument. After a null download, listeners get the
        // previous feed, or null if there has never been one.
        postFeedUpdated(getFeed());
    }

    @Override
    public void preload() {
        // Three cases: when skipped, the cache is re-posted; when a download is pending, nothing
        // happens; otherwise a non-forced download starts and the flag is set.
        if (skipUpdate()) {
            postFeedUpdated(getFeed());
        } else if (updating) {
        } else {
            updating = true;
            updateContent(false);
        }
    }

    public final void removeListener(@NotNull NewsFeedUpdateListener listener) {
        newsFeedUpdateListeners.remove(listener);
    }

    @Override
    public void update(boolean forceUpdate) {
        // forceUpdate bypasses both skip rules. The download that follows is always forced, and
        // the updating flag is left untouched.
        if (forceUpdate || !skipUpdate()) {
            updateContent(true);
            return;
        }
        postFeedUpdated(getFeed());
    }

    public final void updateOnlyIfNoContent(boolean forceUpdate) {
        // Posts the cache when skipped or when content already exists. It downloads only when
        // there is no feed and no pending preload. With no feed and a pending preload, it posts
        // nothing and callers wait for that download's callback.
        if (skipUpdate()) {
            postFeedUpdated(getFeed());
        } else if (getFeed() == null && !updating) {
            if (forceUpdate) {
                updateContent(true);
            } else {
                preload();
            }
        } else if (getFeed() != null) {
            postFeedUpdated(getFeed());
        }
    }

    /**
     * Receives the feed's URL together with its feed, which is null when no feed has been loaded
     * yet.
     */
    public interface NewsFeedUpdateListener {
        void onNewsFeedUpdated(@NotNull String url, @Nullable NewsFeed newsFeed);
    }
}
