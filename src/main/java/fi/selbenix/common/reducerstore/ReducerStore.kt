package fi.selbenix.common.reducerstore

import android.os.Looper

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Simple reducer based (Flux, Redux pattern) store.
 *
 * Encapsulates state in reducer based single value type 'Value'. User actions are represented by 'Action' type.
 * ReducerStore is instantiated with an reducer function (Value, Action) -> (Value, [Side Effect])
 *
 * Basic ReducerStore usage
 *
 * val store = ReducerStore(
 *     initialValue = 0,
 *     reducer = Reducer { value: Int, action: Int -> Pair(value + action, emptyList()) }
 * )
 *
 * store.currentValue == 0
 * store.send(10)
 * store.currentValue == 10
 *
 * Side Effects returned by the reducer are run after the value has been updated. Each Effect is
 * given a 'sendAction' callback that sends further actions to this store.
 */
class ReducerStore<Value : Any, Action : Any>(
    private val initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    private val requiredLooper: Looper? = null,
    value: Value = initialValue,
    private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create(),
) {
    var currentValue: Value = value
        private set
    val valueObservable: Observable<StoreValueChange<Value>>
        get() = valuePublisher

    fun send(action: Action) {
        // With no required looper, send runs on any thread without a check.
        requiredLooper?.let { expectedLooper ->
            if (Looper.myLooper() != expectedLooper) throw AssertionError("Wrong looper: Expected $expectedLooper, got ${Looper.myLooper()}))")
        }

        val updatedState = reducer.run(currentValue, action)

        // The value is updated before any effect runs, so an effect that sends synchronously sees
        // the new value.
        updateValue(updatedState.first)
        updatedState.second.forEach {
            // A synchronous send from an effect is handled fully, including its own effects,
            // before the next effect in this list runs.
            it.run(this::send)
        }
    }

    private fun updateValue(value: Value) {
        // Published before the assignment, so currentValue still equals oldValue while subscribers
        // handle the change.
        this.valuePublisher.onNext(StoreValueChange(oldValue = this.currentValue, newValue = value))
        this.currentValue = value
    }
}
