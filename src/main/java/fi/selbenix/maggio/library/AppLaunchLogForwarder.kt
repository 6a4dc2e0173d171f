package fi.selbenix.maggio.library

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.ReplaySubject

/**
 * Hands the start's completed steps to the launch screen. Steps completed before the screen
 * subscribes are replayed to it.
 */
class AppLaunchLogForwarder {
    private val stepsSubject = ReplaySubject.create<Int>()

    val steps: Observable<Int>
        get() = stepsSubject

    fun onStepCompleted(step: Int) {
        stepsSubject.onNext(step)
    }
}
