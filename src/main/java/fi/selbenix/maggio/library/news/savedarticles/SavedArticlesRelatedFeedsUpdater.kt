package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Refreshes the news feeds made from the saved-articles list whenever the saved articles change,
 * so that such a feed shows the articles just saved or removed. A feed counts as made from the
 * list when its URL names the list's id (bookshelf list id "saved-articles" of the app config).
 */
class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    savedArticlesIdentifiersObservable: Observable<Set<String>>,
    compositeDisposable: CompositeDisposable,
) {
    init {
        savedArticlesIdentifiersObservable
            .distinctUntilChanged()
            // The first value is the list as it is now; the feeds already show it.
            .skip(1)
            .subscribeBy(onNext = { updateRelatedFeeds() }).disposeIn(compositeDisposable)
    }

    private fun updateRelatedFeeds() {
        val appConfig = userProfile.appConfig ?: return
        val listId = appConfig.bookshelfListConfig?.listIds?.get(SAVED_ARTICLES_LIST) ?: return
        val factory = Provider.async?.newsFeedProviderFactory ?: return
        appConfig.tabConfigurations.orEmpty()
            .mapNotNull { it.newsFeedConfig }
            .filter { it.url.contains(listId) }
            .distinctBy { it.url }
            .forEach { factory.getNewsFeedProvider(it).update(true) }
    }

    private companion object {
        const val SAVED_ARTICLES_LIST = "saved-articles"
    }
}
