/*
 * Turns a ProviderCurrentValueWrapper of Optionals into a Single of the first present value.
 * nonNullSingle filters the wrapper's observable down to Optionals that have a value, takes the
 * first, unwraps it with require and converts the result to a Single. The private helpers adapt
 * Kotlin Function1 values to the filter and map lambdas.
 */
package fi.selbenix.common.promise;

import fi.selbenix.common.Optional;
import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.Single;

import kotlin.jvm.functions.Function1;

public final class ProviderWrappersKt {

    public static final <T1 extends Optional<T2>, T2> Single<T2> nonNullSingle(ProviderCurrentValueWrapper<T1> wrapper) {
        if (wrapper == null) {
            throw new NullPointerException("wrapper must not be null");
        } else {
            Observable observable = wrapper.getObservable();

            Function1<Optional, Boolean> hasValueFunction = ProviderWrappersKt::hasValue;

            Observable result = observable.filter(o -> invokePredicate(hasValueFunction, o));
            Function1<Optional, Object> requireFunction = ProviderWrappersKt::requireValue;

            // take(1) ends the stream after the first present value; if the observable completes
            // before any present value arrives, singleOrError makes the Single fail.
            Single single = result.take(1L).map(o -> invokeMapper(requireFunction, o)).singleOrError();

            return single;
        }
    }

    private static final boolean invokePredicate(Function1 function, Object value) {
        boolean matches = ((Boolean) function.invoke(value)).booleanValue();
        return matches;
    }

    private static final boolean hasValue(Optional optional) {
        return optional.getHasValue();
    }

    private static final Object requireValue(Optional optional) {
        return optional.require();
    }

    private static final Object invokeMapper(Function1 function, Object value) {
        return function.invoke(value);
    }
}
