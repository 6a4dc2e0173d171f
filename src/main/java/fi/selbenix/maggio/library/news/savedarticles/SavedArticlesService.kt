package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListApiService
import fi.selbenix.maggio.library.bookshelflist.ListApiState
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * The user's saved articles, by publisher id, kept in the bookshelf list that [listApiService]
 * syncs. Saving and removing show in [articles] once the server has them, so that the feeds made
 * from the list are refreshed after the change (SavedArticlesRelatedFeedsUpdater); a change that
 * the server refuses is taken back by the list service and told to the user with a toast.
 */
class SavedArticlesService(
    private val listApiService: ListApiService,
    private val toastPoster: ForegroundToastPoster,
    compositeDisposable: CompositeDisposable,
    private val stringProvider: StringProvider,
) {
    private val articlesSubject = BehaviorSubject.createDefault(articleIds(listApiService.getState()))
    private val loginRequiredSubject = PublishSubject.create<Unit>()

    /** The publisher ids of the saved articles, as of the last list with no change pending. */
    val articles: CurrentValueObservable<Set<String>> = CurrentValueObservable(articlesSubject)

    /** Emits when saving or removing an article needs a signed-in user. */
    val loginRequired: Observable<Unit> = loginRequiredSubject

    init {
        listApiService.events.subscribeBy(onNext = { event ->
            when (event) {
                is Event.StateUpdate -> {
                    val ids = articleIds(event.new)
                    if (event.new.operations.isEmpty() && ids != articlesSubject.value) {
                        articlesSubject.onNext(ids)
                    }
                }
                is Event.ServiceFailure -> handleFailure(event.failure)
            }
        }).disposeIn(compositeDisposable)
    }

    fun isSaved(publisherId: String): Boolean = articles.value?.contains(publisherId) == true

    /** Saves the article, or removes it when it is saved. */
    fun toggleArticle(publisherId: String) {
        if (isSaved(publisherId)) {
            listApiService.delete(publisherId)
        } else {
            listApiService.add(publisherId)
        }
    }

    /** Syncs the list with the server. */
    fun update() {
        listApiService.update()
    }

    private fun handleFailure(failure: Failure) {
        Log.warn("Saved articles: ${failure.operation::class.java.simpleName} failed: $failure")
        val message = when (failure.operation) {
            is Operation.Add -> R.string.ui_error_saving_article
            is Operation.Delete -> R.string.ui_error_removing_saved_article
            // A failed sync keeps the list as it was; nothing is shown.
            is Operation.GetAll -> return
        }
        if (failure is Failure.AuthenticationRequired) {
            loginRequiredSubject.onNext(Unit)
        } else {
            toastPoster.post(stringProvider.getString(message), Toast.LENGTH_LONG)
        }
    }

    private fun articleIds(state: ListApiState): Set<String> =
        state.computedItems.mapTo(LinkedHashSet()) { it.id }
}
