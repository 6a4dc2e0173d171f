package fi.selbenix.maggio.library

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/** Tells listeners that the news feeds were refreshed while the app came to the foreground. */
class NewsFeedsUpdatedNotifier {
    private val updates = PublishSubject.create<Unit>()

    val feedsUpdatedObservable: Observable<Unit>
        get() = updates

    fun feedsUpdated() {
        updates.onNext(Unit)
    }
}
