package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * An operation wrapper for delivering a promised value.
 * This value can be retrieved with the use of coroutines.
 */
class ProviderSingleOptionalWrapper<T> {
    private var singleSubject: SingleSubject<Optional<T>> = SingleSubject.create()
    val single = singleSubject as Single<Optional<T>>

    /**
     * Non-blockingly retrieves a value when available with the use of coroutines.
     */
    suspend fun value(): T? {
        return single.valueOrThrow().value
    }

    /**
     * Non-blockingly retrieves a value when available with the use of coroutines.
     * Returns null on error, otherwise returns the value.
     */
    suspend fun valueOrNull(): T? {
        return single.valueOrNull()?.value
    }

    /**
     * Returns the value if one has been set.
     * Returns null if no value has been set yet.
     */
    fun get(): T? {
        // Checked first so blockingGet never has to wait for a value.
        return if (singleSubject.hasValue()) {
            singleSubject.blockingGet().value
        } else {
            null
        }
    }

    /**
     * Returns the value if one has been set.
     * If it is not set yet, the function call is executed instead,
     * and the returned value is used to set the wrapper.
     * @param setFunction A function to return the required value.
     */
    fun getOrSet(setFunction: () -> T?): T? {
        // A stored null counts as unset, so setFunction runs again and its result is returned,
        // though set leaves the first value in place.
        return get() ?: setFunction().also(::set)
    }

    /**
     * Returns whether a value has been set.
     */
    val isSet: Boolean get() = singleSubject.hasValue()

    /**
     * Sets the wrapper value.
     * @param value The value to set.
     */
    fun set(value: T?) {

        // A SingleSubject accepts only its first onSuccess, and later calls leave the stored value
        // unchanged.
        singleSubject.onSuccess(Optional(value))
    }
}
