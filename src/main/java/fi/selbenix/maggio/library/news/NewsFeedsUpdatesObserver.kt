/*
 * Keeps a live list of news feed providers, built from the user's filtered tab configurations plus
 * the local news tabs, and republishes their loaded feeds whenever one of them reports a new feed.
 * The constructor builds the list at once and rebuilds it each time the local news id list
 * changes. Each rebuild detaches the one shared listener from the old providers before attaching
 * it to the new ones. A listener callback emits the non-null feeds of all current providers
 * through a subject, which articleIdsFlow reshapes into article ids by feed URL.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.shareIn

public class NewsFeedsUpdatesObserver(
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences
) {

    /**
     * Filled only by updateFeedsListener, with tab configurations first and local news tabs after
     * them, so emitted feed lists keep that order.
     */
    private val newsFeedProviders = arrayListOf<NewsFeedProviderImpl>()
    /**
     * Subscribers get only lists emitted after they subscribe; the latest list is not replayed.
     */
    private val feedsPublisher = PublishSubject.create<List<NewsFeed>>()
    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)
    /**
     * One shared instance, so removeListener in a rebuild or in stop detaches exactly what
     * addListener attached. An update with a null feed is ignored and emits nothing.
     */
    private val newsProviderListener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(host: String, feed: NewsFeed?) {
            if (feed != null) {
                onFeedsUpdated()
            }
        }
    }
    private val disposeBag = CompositeDisposable()

    init {
        // Rebuilds the provider list whenever the local news ids change, until stop disposes this
        // subscription.
        localNewsFeedIdListManager.updatedIdsObservable
            .subscribeBy { updateFeedsListener() }
            .disposeIn(disposeBag)
        // Properties initialize in declaration order, so this block must stay below
        // newsProviderListener and disposeBag, which the first build uses.
        updateFeedsListener()
    }

    val feedsObservable: Observable<List<NewsFeed>>
        get() = feedsPublisher

    /**
     * The article ids of each loaded feed, by feed URL, on every feed update. Unless
     * [useUnthrottledNewsFeed] is set, a burst of updates within a second gives one emission, the
     * latest. Collection starts and stops with the collector, within [scope]'s lifetime.
     */
    fun articleIdsFlow(
        useUnthrottledNewsFeed: Boolean,
        scope: CoroutineScope,
    ): Flow<Map<URL, Collection<NewsArticleIdentification>>> {
        val feeds = if (useUnthrottledNewsFeed) feedsObservable else feedsObservable.throttleLatest(1, TimeUnit.SECONDS)
        return callbackFlow {
            // Feeds without a URL are dropped, and a feed with no articles maps to an empty list.
            // If two feeds share a URL, associate keeps the later one.
            val subscription = feeds.subscribeBy(onNext = { list ->
                trySend(
                    list.filter { it.url != null }
                        .associate { feed -> URL(feed.url) to feed.articles.orEmpty().map(::NewsArticleIdentification) }
                )
            })
            // Keeps the producer open until the last collector goes away, then ends the Rx
            // subscription.
            awaitClose { subscription.dispose() }
        }.shareIn(scope, SharingStarted.WhileSubscribed())
    }


    /**
     * Looked up on every access. When Provider.async or its factory is null, that rebuild adds no
     * providers.
     */
    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    private fun onFeedsUpdated() {
        feedsPublisher.onNext(newsFeedProviders.mapNotNull { it.feed })
    }

    /**
     * Example: filtered tabs A and B, plus local id L1 matching configuration L1, give A, B, L1.
     * Each configuration with a newsFeedConfig that the factory resolves adds one provider. When
     * the filtered configurations are null, the local ids are ignored and the list stays empty.
     */
    private fun updateFeedsListener() {
        newsFeedProviders.forEach { provider ->
            provider.removeListener(newsProviderListener)
        }
        newsFeedProviders.clear()

        // Local news tabs are only added when the filtered tab configurations exist
        userProfile.tabConfigurationsFilteredWithTabGroups?.toMutableList()
            ?.also { newsTabs ->
                newsTabs.addAll(
                    localNewsFeedIdListManager.ids
                        .mapNotNull { localNewsFeedId ->
                            userProfile.tabConfigurations?.firstOrNull { config ->
                                config.identifier == localNewsFeedId
                            }
                        }
                )
            }
            .orEmpty()
            .forEach { config ->
                config.newsFeedConfig?.let {
                    newsFeedProviderFactory?.getNewsFeedProvider(it)?.let {
                        newsFeedProviders.add(it)
                    }
                }
            }

        // Listeners are attached only after the new list is complete.
        newsFeedProviders.forEach { provider ->
            provider.addListener(newsProviderListener)
        }
    }

    /**
     * After stop, id changes no longer rebuild and no provider calls back. feedsPublisher is not
     * completed, so its subscribers stay subscribed but get no further lists.
     */
    public fun stop() {
        // Disposes the id subscription and detaches the listener from every provider.
        disposeBag.dispose()
        newsFeedProviders.forEach { provider ->
            provider.removeListener(newsProviderListener)
        }
        newsFeedProviders.clear()
    }
}
