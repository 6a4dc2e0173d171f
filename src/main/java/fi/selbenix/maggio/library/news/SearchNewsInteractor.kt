/*
 * Runs news searches through a temporary feed provider and republishes each feed update as a
 * SearchResult on contentAvailable. update builds a feed URL for an operation id and moves the
 * listener to a new provider. refresh repeats the update on the current provider and does nothing
 * before the first successful update.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

internal class SearchNewsInteractor(searchURLString: String, private val id: String?) : NewsFeedProviderImpl.NewsFeedUpdateListener {

    data class SearchResult(val feed: NewsFeed?)

    private val urlProvider = SearchFeedURLProvider(searchURLString)
    /**
     * A PublishSubject replays nothing, so subscribers only see results delivered after they
     * subscribe.
     */
    private val skipLayoutSubject = PublishSubject.create<SearchResult>()
    private var currentSearchResultFeedProvider: NewsFeedProviderImpl? = null

    private fun getFeedProviderFactory(): NewsFeedProviderFactory? {
        return Provider.async?.newsFeedProviderFactory
    }

    val contentAvailable: Observable<SearchResult>
        get() = skipLayoutSubject

    override fun onNewsFeedUpdated(
        feedIdentifier: String,
        newsFeed: NewsFeed?,
    ) {
        skipLayoutSubject.onNext(SearchResult(newsFeed))
    }

    fun refresh() {
        currentSearchResultFeedProvider?.update()
    }

    fun update(operationId: String) {
        val feedURL = urlProvider.getUrl(operationId)
        // With no factory available the call returns, and the previous provider stays current and
        // keeps feeding results.
        val provider = getFeedProviderFactory()?.getTemporalFeedProvider(feedUrl = feedURL, skipFilesystemEscape = id) ?: return

        // Detaching from the previous provider keeps its late results off contentAvailable. The
        // new listener is added before update() so that an immediate result is caught.
        currentSearchResultFeedProvider?.removeListener(this)
        provider.addListener(this)
        provider.update()
        currentSearchResultFeedProvider = provider
    }
}
