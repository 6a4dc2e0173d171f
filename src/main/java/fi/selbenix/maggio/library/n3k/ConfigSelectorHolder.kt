package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

object ConfigSelectorHolder {
    private val behaviorSubject = BehaviorSubject.create<ConfigSelector>()
    val currentValueObservable = CurrentValueObservable(behaviorSubject)
    /**
     * switchMap unsubscribes from earlier injected selectors, so only the latest one's
     * selections are emitted.
     */
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.switchMap { it }

    fun inject(configSelector: ConfigSelector) {
        behaviorSubject.onNext(configSelector)
    }
}
