package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * An operation wrapper for persisting a promised value.
 * This value can be retrieved with the use of a coroutine or a mapped Rx operator.
 */
@Suppress("DisallowOldStyleStatements")
class ProviderCurrentValueWrapper<T : Any> {
    private val subject: BehaviorSubject<T> = BehaviorSubject.create()
    val observable: CurrentValueObservable<T> = CurrentValueObservable(subject)

    /**
     * A value as an rx Single operator.
     */
    fun getSingle(): Single<T> {
        // Completes at once with the current value if one was set, otherwise with the first later
        // update.
        return observable.take(1).singleOrError()
    }

    /**
     * The current state of the value.
     */
    fun getValue(): T? {
        return observable.value
    }

    /**
     * Calls [target] with the current value.
     * If a value isn't found immediately, a subscription waits for the first value.
     * @param target A unit function that's called once a value is ready.
     */
    fun last(target: (T?) -> Unit) {
        getValue()?.let {
            target(it)
            return
        }

        // Only success is handled, so if no value ever arrives, target is never called and value()
        // stays suspended.
        getSingle().subscribeBy(onSuccess = target)
    }

    /**
     * Updates the internal value.
     * @param value The value to be persisted.
     */
    fun update(value: T) {
        // The subject keeps only the latest value, and every later subscriber starts from it.
        subject.onNext(value)
    }

    /**
     * A value retrieved non-blockingly with use of coroutines.
     */
    suspend fun value(): T? = suspendCoroutine { continuation ->
        last { continuation.resume(it) }
    }
}
