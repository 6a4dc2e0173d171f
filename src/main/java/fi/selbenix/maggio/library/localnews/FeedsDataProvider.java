/*
 * Wraps a fixed list of news feed providers and a coroutine scope. Each request builds a fresh
 * FeedsUpdateTracker over them and returns that tracker's update result as a Single of raw feed
 * strings.
 */
package fi.selbenix.maggio.library.localnews;

import fi.selbenix.maggio.library.news.NewsFeedProviderImpl;
import fi.selbenix.rxjava.Single;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FeedsDataProvider {
    public static final int $stable = 8;
    @NotNull
    private final CoroutineScope scope;
    @Nullable
    private FeedsUpdateTracker tracker;
    @NotNull
    private final List<NewsFeedProviderImpl> providers;

    public FeedsDataProvider(@NotNull List<NewsFeedProviderImpl> providers, @NotNull CoroutineScope scope) {
        this.providers = providers;
        this.scope = scope;
    }

    @NotNull
    public final Single<List<String>> feedsData() {
        FeedsUpdateTracker newTracker = new FeedsUpdateTracker(this.providers, this.scope);
        // Each call replaces the stored tracker, so only the most recent tracker stays referenced
        // from this provider.
        this.tracker = newTracker;
        return newTracker.update();
    }
}
