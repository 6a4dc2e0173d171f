package fi.selbenix.common.rx;

import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.Observer;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

/**
 * An observable which has a current value.
 * <p>
 * Subscriptions are forwarded to the wrapped [BehaviorSubject], whose latest value can be read
 * through [getValue] and [getHasValue].
 *
 * @param <T> the type of item expected to be observed by the [Observable]
 */

public final class CurrentValueObservable<T> extends Observable<T> {

    /**
     * Subscriptions go straight to this subject, so a new subscriber gets the latest value first,
     * if there is one, then later values.
     */
    private final BehaviorSubject<T> behaviorSubject;

    public CurrentValueObservable(final BehaviorSubject<T> behaviorSubject) {
        this.behaviorSubject = behaviorSubject;
    }

    /**
     * Null until a value has been emitted. Use getHasValue to tell "no value yet" from a null
     * value.
     */
    public final T getValue() {
        return behaviorSubject.getValue();
    }

    public final boolean getHasValue() {
        return behaviorSubject.hasValue();
    }

    @Override
    public void subscribeActual(final Observer<? super T> observer) {
        behaviorSubject.subscribe(observer);
    }
}
