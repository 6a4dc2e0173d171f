package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple5
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.functions.Function5

/** Ways of making Singles. */
object Singles {
    /** A Single that [closure] completes by calling one of the two callbacks it is given. */
    fun <T : Any> fromClosure(closure: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit): Single<T> =
        Single.create { emitter -> closure({ emitter.onSuccess(it) }, { emitter.tryOnError(it) }) }

    /** The five Singles' values together, once all have succeeded; the first failure fails it. */
    fun <A : Any, B : Any, C : Any, D : Any, E : Any> zipToTuple(
        first: Single<A>,
        second: Single<B>,
        third: Single<C>,
        fourth: Single<D>,
        fifth: Single<E>,
    ): Single<Tuple5<A, B, C, D, E>> =
        Single.zip(first, second, third, fourth, fifth, Function5 { a, b, c, d, e -> Tuple5(a, b, c, d, e) })
}
