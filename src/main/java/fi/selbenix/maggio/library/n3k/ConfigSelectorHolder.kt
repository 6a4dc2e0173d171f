package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

object ConfigSelectorHolder {
    private val behaviorSubject = BehaviorSubject.create<ConfigSelector>()
    val currentValueObservable = CurrentValueObservable(behaviorSubject)
    /**
     * flatMap keeps earlier injected selectors subscribed, so their selections still merge in
     * after later injects.
     */
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.flatMap { it }

    fun inject(configSelector: ConfigSelector) {
        behaviorSubject.onNext(configSelector)
    }
}
