/*
 * Produces a merged news feed. It takes the raw feed strings from FeedsDataProvider and merges
 * them with the script-based merger on the CPU pool. It then optionally transforms the merged JSON
 * for the local feed id, parses it into a NewsFeed and delivers the result on the UI scheduler.
 */
package fi.selbenix.maggio.library.localnews;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.rx.UiScheduler;
import fi.selbenix.maggio.library.news.FeedTransformer;
import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedParser;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LocalNewsFeedProvider {
    public static final int $stable = 8;
    @Nullable
    private final String localFeedId;
    @NotNull
    private final FeedsDataProvider feedsDataProvider;
    @NotNull
    private final LocalNewsFeedsMerger feedsMerger;
    @Nullable
    private final FeedTransformer feedTransformer;
    @NotNull
    private final Executor cpuPoolExecutor;

    public LocalNewsFeedProvider(@Nullable String localFeedId, @NotNull FeedsDataProvider feedsDataProvider, @NotNull LocalNewsFeedsMerger feedsMerger, @Nullable FeedTransformer feedTransformer) {
        this.localFeedId = localFeedId;
        this.feedsDataProvider = feedsDataProvider;
        this.feedsMerger = feedsMerger;
        this.feedTransformer = feedTransformer;
        this.cpuPoolExecutor = ExecutorPool.INSTANCE.getCpuPoolExecutor();
    }

    @NotNull
    public final Single<NewsFeed> update() {
        // Switches to the CPU pool before mapping, so the script merge and the parsing do not run
        // on the emitting thread.
        Single observeOn = this.feedsDataProvider.feedsData().observeOn(Schedulers.from(this.cpuPoolExecutor));
        // Switches back to the UI scheduler, so subscribers receive the parsed feed on the UI
        // thread.
        Single observeOn2 = observeOn.map(feeds -> mergeFeeds(this, (List) feeds)).observeOn(UiScheduler.INSTANCE.getScheduler());
        return observeOn2;
    }

    private static final NewsFeed mergeFeeds(LocalNewsFeedProvider provider, List<String> feeds) {
        String mergedDataInJson = provider.feedsMerger.merge(feeds);
        if (mergedDataInJson == null) {
            // The map lambda cannot declare a checked Exception, so sneakyThrow raises it
            // unchecked and the Single fails with it; the outer throw never runs.
            throw sneakyThrow(new Exception("Unable to merge data from feeds, local feed id: " + provider.localFeedId));
        }
        String transformedMergedDataInJson = provider.feedTransformer != null ? provider.feedTransformer.transform(mergedDataInJson, provider.localFeedId) : null;
        // A null transformer and a null transform result both fall back to the untransformed
        // merged JSON.
        if (transformedMergedDataInJson == null) {
            transformedMergedDataInJson = mergedDataInJson;
        }
        return NewsFeedParser.INSTANCE.parseNewsFeed(transformedMergedDataInJson);
    }

    // Throws a checked exception from a context that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op at runtime, so the original throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
