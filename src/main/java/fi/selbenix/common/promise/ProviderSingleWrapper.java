/*
 * Holds a value that is set once and exposes it both synchronously and as a Single backed by a
 * SingleSubject. Subscribers that arrive before set receive the value when set is called.
 */
package fi.selbenix.common.promise;

import fi.selbenix.common.rx.SingleExtensionsKt;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.subjects.SingleSubject;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

/**
 * A convenience class to hold, set and get a single provided value.
 */
public final class ProviderSingleWrapper<T> {
    private final SingleSubject<T> singleSubject;
    private final Single<T> single;

    public final T get() {
        // hasValue is checked first, so blockingGet is reached only when a value exists and never
        // waits; before set this returns null.
        return singleSubject.hasValue() ? singleSubject.blockingGet() : null;
    }

    public final T getOrSet(Function0<T> lambda) {
        if (lambda == null) {
            throw new NullPointerException("lambda must not be null");
        }

        // An unset value reads as null, which runs the lambda; a null result from the lambda
        // throws instead of being stored.
        T value = this.get();
        if(value == null) {
            T result = lambda.invoke();
            if(result == null) {
                throw new NullPointerException();
            }

            this.set(result);
            return result;
        } else {
            return value;
        }
    }

    public final Single<T> getSingle() {
        return single;
    }

    public final boolean isSet() {
        return singleSubject.hasValue();
    }

    public final void set(T value) {
        if (value == null) {
            throw new NullPointerException("value must not be null");
        }

        singleSubject.onSuccess(value);
    }

    public final Object value(Continuation $completion) {
        // value uses valueOrThrow and valueOrNull uses valueOrNull, both on the same Single.
        return SingleExtensionsKt.valueOrThrow(single, $completion);
    }

    public final Object valueOrNull(Continuation $completion) {
        return SingleExtensionsKt.valueOrNull(single, $completion);
    }

    public ProviderSingleWrapper() {
        this.singleSubject = SingleSubject.create();
        SingleSubject subject = this.singleSubject;
        this.single = (Single)subject;
    }
}
