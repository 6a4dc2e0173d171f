/*
 * Builds one merged local news feed from the saved local feed ids and reports the outcome to
 * registered listeners. update resolves each id to a feed provider and finds the merge script
 * named by the tab group config in the asset pack. It then chains a FeedsDataProvider, a
 * script-driven LocalNewsFeedsMerger and an optional transformer inside a LocalNewsFeedProvider.
 * When that Single completes, it calls either onUpdateContent or onFailUpdatingContent on every
 * listener still alive. Listeners are held weakly, so registering a listener does not keep it
 * alive.
 */
package fi.selbenix.maggio.library.localnews;

import androidx.lifecycle.LifecycleCoroutineScope;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.rx.SubscribeKt;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.FeedTransformer;
import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LocalNewsFeedInteractor {
    public static final int $stable = 8;
    @NotNull
    private final LifecycleCoroutineScope scope;
    @NotNull
    private final TabGroupConfig tabGroupConfig;
    /**
     * Fetched once from the static provider when the interactor is created.
     */
    @NotNull
    private final LocalNewsFeedIdListManager localNewsFeedIdListManager = Provider.INSTANCE.getStatic().getLocalNewsFeedIdListManager();
    /**
     * Cleared references are skipped during notification but are never pruned from the list.
     */
    @NotNull
    private List<WeakReference<LocalNewsFeedInteractorListener>> listeners = new ArrayList();
    @Nullable
    private LocalNewsFeedProvider localNewsFeedProvider;

    public interface LocalNewsFeedInteractorListener {
        void onFailUpdatingContent(@NotNull Exception exc);

        void onUpdateContent(@NotNull NewsFeed newsFeed);
    }

    public LocalNewsFeedInteractor(@NotNull TabGroupConfig tabGroupConfig, @NotNull LifecycleCoroutineScope scope) {
        this.tabGroupConfig = tabGroupConfig;
        this.scope = scope;
    }

    @Nullable
    private final AssetPack getAssetPack() {
        return Provider.INSTANCE.getStatic().getAssetPackProvider().getAssetPack();
    }

    @Nullable
    private final NewsFeedProviderFactory getFeedProviderFactory() {
        // Without the async provider there is no factory, so no feed providers or transformer can
        // be obtained.
        AsyncProvider asyncProvider = Provider.INSTANCE.getAsync();
        if (asyncProvider != null) {
            return asyncProvider.getNewsFeedProviderFactory();
        }
        return null;
    }

    private final void notifyListenersOnUpdateContent(NewsFeed newsFeed) {
        // Listeners must not be added or removed from inside a callback, because this loop
        // iterates the ArrayList directly and its iterator fails on concurrent change.
        for (WeakReference<LocalNewsFeedInteractorListener> listener : this.listeners) {
            LocalNewsFeedInteractorListener localNewsFeedInteractorListener = listener.get();
            if (localNewsFeedInteractorListener != null) {
                localNewsFeedInteractorListener.onUpdateContent(newsFeed);
            }
        }
    }

    private final void notifyListenersOnFailUpdatingContent(Exception exception) {
        for (WeakReference<LocalNewsFeedInteractorListener> listener : this.listeners) {
            LocalNewsFeedInteractorListener localNewsFeedInteractorListener = listener.get();
            if (localNewsFeedInteractorListener != null) {
                localNewsFeedInteractorListener.onFailUpdatingContent(exception);
            }
        }
    }

    public final void addListener(@NotNull LocalNewsFeedInteractorListener listener) {
        // Duplicates are detected by identity, so registering the same listener twice keeps only
        // one entry.
        for (WeakReference weakRef : this.listeners) {
            if (weakRef.get() == listener) {
                return;
            }
        }
        this.listeners.add(new WeakReference<>(listener));
    }

    public final void removeListener(@NotNull LocalNewsFeedInteractorListener listener) {
        Iterator iterator = this.listeners.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            WeakReference weakRef = (WeakReference) iterator.next();
            // Only the first matching entry is removed, because the loop stops there.
            if (weakRef.get() == listener) {
                this.listeners.remove(weakRef);
                break;
            }
        }
    }

    public final void update() {
        String[] ids = this.localNewsFeedIdListManager.getIds();
        // With no saved ids the update fails at once, before any provider is built.
        if (ids.length == 0) {
            notifyListenersOnFailUpdatingContent(new Exception("Empty ids"));
            return;
        }
        ArrayList feedProviders = new ArrayList();
        int length = ids.length;
        int i = 0;
        while (i < length) {
            String id = ids[i];
            i++;
            // Ids the factory cannot resolve are dropped silently; for example, ids a, b and c
            // with b unknown give two providers.
            NewsFeedProviderFactory feedProviderFactory = getFeedProviderFactory();
            NewsFeedProviderImpl feedProvider = feedProviderFactory != null ? feedProviderFactory.getNewsFeedProviderFromTabId(id) : null;
            if (feedProvider != null) {
                feedProviders.add(feedProvider);
            }
        }
        // If the tracker then yields no feeds, the merger returns null and the update fails.
        FeedsDataProvider feedsDataProvider = new FeedsDataProvider(CollectionsKt.toList(feedProviders), this.scope);
        String mergeScriptName = this.tabGroupConfig.getFeedMergeFunctionAsset();
        // A missing asset name and a missing file path both end in the same failure message.
        if (mergeScriptName == null) {
            notifyListenersOnFailUpdatingContent(new Exception("Merge function is not available"));
            return;
        }
        AssetPack assetPack = getAssetPack();
        String file = assetPack != null ? assetPack.getFilePath(mergeScriptName) : null;
        if (file == null) {
            notifyListenersOnFailUpdatingContent(new Exception("Merge function is not available"));
            return;
        }
        // The lambda defers reading the script until merge runs, so the disk read happens on the
        // thread doing the merge and not in this method.
        LocalNewsFeedsMerger feedsMerger = new LocalNewsFeedsMerger(() -> loadMergeFunction(file));
        NewsFeedProviderFactory feedProviderFactory = getFeedProviderFactory();
        FeedTransformer feedTransformer = feedProviderFactory != null ? feedProviderFactory.getFeedTransformer() : null;
        // The transformer may be null, in which case the merged JSON is parsed untransformed.
        LocalNewsFeedProvider localNewsFeedProvider = new LocalNewsFeedProvider(this.tabGroupConfig.getFeedMergeFunctionFeedIdentifier(), feedsDataProvider, feedsMerger, feedTransformer);
        this.localNewsFeedProvider = localNewsFeedProvider;
        // Errors are wrapped in a new Exception, and both callbacks run on the UI scheduler that
        // the provider's Single observes on.
        SubscribeKt.subscribeBy(localNewsFeedProvider.update(), throwable -> {
            notifyListenersOnFailUpdatingContent(new Exception(throwable));
            return Unit.INSTANCE;
        }, newsFeed -> {
            notifyListenersOnUpdateContent(newsFeed);
            return Unit.INSTANCE;
        });
    }

    private static final String loadMergeFunction(String scriptPath) {
        // Reads the whole script file into a string.
        return Helpers.loadStringFromDisk(new File(scriptPath));
    }
}
