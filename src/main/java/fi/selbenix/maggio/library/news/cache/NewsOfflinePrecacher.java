/*
 * Builds a cache cleaner and a saved-articles cacher that share one cache, feed URL collection,
 * updates observer and coroutine scope, and starts or stops them together. start launches the
 * cleaner before the cacher. stop first stops the shared updates observer, then the cleaner, then
 * the cacher.
 */
package fi.selbenix.maggio.library.news.cache;

import android.content.Context;

import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver;
import fi.selbenix.maggio.library.news.NewsNetworking;

import java.net.URL;
import java.util.Collection;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

public final class NewsOfflinePrecacher {
    public static final int $stable = 8;
    private final NewsOfflineCacheCleaner cleaner;
    private final Collection<URL> newsFeedUrls;
    private final NewsFeedsUpdatesObserver newsFeedsUpdatesObserver;
    private final SectionSavedArticlesCacher savedCacher;

    /**
     * Networking and the savedArticleIds function go only to the saved-articles cacher. The
     * cleaner receives just the cache, the observer and the scope.
     */
    public NewsOfflinePrecacher(Context context, NewsCache cache, Collection<URL> newsFeedUrls, NewsNetworking networking, NewsFeedsUpdatesObserver newsFeedsUpdatesObserver, Function0 savedArticleIds, CoroutineScope scope) {
        this.newsFeedUrls = newsFeedUrls;
        this.newsFeedsUpdatesObserver = newsFeedsUpdatesObserver;
        this.cleaner = new NewsOfflineCacheCleaner(cache, newsFeedsUpdatesObserver, scope);
        this.savedCacher = new SectionSavedArticlesCacher(context, cache, newsFeedUrls, networking, newsFeedsUpdatesObserver, savedArticleIds, scope);
    }

    public final Collection<URL> getNewsFeedUrls() {
        return this.newsFeedUrls;
    }

    public final void start() {
        this.cleaner.start();
        this.savedCacher.start();
    }

    public final void stop() {
        // Both workers were given this same observer, so stopping it here affects each of them.
        this.newsFeedsUpdatesObserver.stop();
        this.cleaner.stop();
        this.savedCacher.stop();
    }
}
