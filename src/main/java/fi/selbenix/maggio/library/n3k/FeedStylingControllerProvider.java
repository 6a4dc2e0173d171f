/*
 * Caches one FeedStylingController per feed id and creates it on the first request through a
 * factory. setFactory must run before a new id is requested, or an IllegalStateException is
 * thrown. invalidateFeedStylingController drops the cached controller, so the next request creates
 * a fresh one.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.Log;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;

public final class FeedStylingControllerProvider {
    public static final int $stable = 8;
    private Function0<? extends FeedStylingController> factory;
    private final HashMap<String, FeedStylingController> store = new HashMap<>();

    public final FeedStylingController getFeedStylingController(String feedId) {
        feedId.getClass();
        FeedStylingController feedStylingController = this.store.get(feedId);
        if (feedStylingController != null) {
            return feedStylingController;
        }
        Function0<? extends FeedStylingController> factory = this.factory;
        // A factory that returns null also ends in the exception below, and nothing is cached.
        if (!(factory == null || (feedStylingController = factory.invoke()) == null)) {
            Log.debug("creating new FeedStylingController");
            this.store.put(feedId, feedStylingController);
            return feedStylingController;
        }
        throw new IllegalStateException("FeedStylingControllerHolder factory not set");
    }

    public final void invalidateFeedStylingController(String feedId) {
        feedId.getClass();
        this.store.remove(feedId);
    }

    public final void setFactory(Function0<? extends FeedStylingController> function0) {
        function0.getClass();
        // Controllers that are already cached are kept; only new ids use the replacement factory.
        this.factory = function0;
    }
}
