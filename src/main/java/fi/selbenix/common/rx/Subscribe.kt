/*
 * Adds subscribe helpers to Flowable, Observable, Single, Maybe and Completable that take Kotlin
 * lambdas and turn them into Consumer or Action objects for the library's own subscribe. Default
 * arguments are private stub lambdas. The converters check by reference whether a stub was passed,
 * and if so use the library's empty consumer or action instead of a wrapper, or for errors a
 * consumer that logs through Log.warn. Every helper returns the Disposable from subscribe for the
 * caller to keep or dispose.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Flowable
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.annotations.BackpressureKind
import fi.selbenix.rxjava.annotations.BackpressureSupport
import fi.selbenix.rxjava.annotations.CheckReturnValue
import fi.selbenix.rxjava.annotations.SchedulerSupport
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.functions.Action
import fi.selbenix.rxjava.functions.Consumer
import fi.selbenix.rxjava.internal.functions.Functions

/**
 * Default for both onNext and onSuccess; the converters recognise it only by reference, so a
 * caller's own empty lambda still gets wrapped.
 */
private val onNextStub: (Any) -> Unit = { }
/**
 * Identity is what matters: passing any other lambda, even an empty one, replaces the logging
 * fallback.
 */
private val onErrorStub: (Throwable) -> Unit = { }
private val onCompleteStub: () -> Unit = { }
/**
 * Takes the place of an onError left at its default, so those errors reach Log.warn instead of
 * being dropped.
 */
private val loggingErrorConsumer = Consumer<Throwable> { e -> Log.warn(e) }

@CheckReturnValue
@BackpressureSupport(BackpressureKind.UNBOUNDED_IN)
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Flowable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub
): Disposable {
    return subscribe(onNext.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())
}

@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = onNextStub
): Disposable {
    return subscribe(onSuccess.asConsumer(), onError.asOnErrorConsumer())
}

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Maybe<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onSuccess: (T) -> Unit = onNextStub
): Disposable {
    return subscribe(onSuccess.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())
}

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub
): Disposable {
    return subscribe(onNext.asConsumer(), onError.asOnErrorConsumer(), onComplete.asOnCompleteAction())
}

/**
 * For example, subscribeBy(onError = h) on a Flowable leaves onNext as onNextStub, which maps to
 * Functions.emptyConsumer rather than a wrapping Consumer.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
private fun <T> ((T) -> Unit).asConsumer(): Consumer<T> = if (this === onNextStub) Functions.emptyConsumer<T>() else Consumer { this(it) }

@Suppress("IMPLICIT_CAST_TO_ANY")
private fun (() -> Unit).asOnCompleteAction(): Action = if (this === onCompleteStub) Functions.EMPTY_ACTION else Action { this() }

// Unhandled errors fall back to being logged
@Suppress("IMPLICIT_CAST_TO_ANY")
private fun ((Throwable) -> Unit).asOnErrorConsumer(): Consumer<Throwable> =
    if (this === onErrorStub) loggingErrorConsumer else Consumer { this(it) }

// Optional
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Single<Optional<T>>.optionalSubscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onNext: (T) -> Unit = onNextStub
): Disposable {
    // The default onError here is onErrorStub, so by default errors are
    // logged.
    return this.map { it.require() }.subscribe(onNext.asConsumer(), onError.asOnErrorConsumer())
}

// Completable
@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub
): Disposable {
    return when {
        // With both defaults the no-argument subscribe is used, so loggingErrorConsumer is not
        // attached on this path.
        onError === onErrorStub && onComplete === onCompleteStub -> subscribe()
        // Only onComplete is given, so this subscribes with that single callback, again without
        // loggingErrorConsumer.
        onError === onErrorStub -> subscribe { onComplete() }
        else -> subscribe(onComplete.asOnCompleteAction()) { e -> onError(e) }
    }
}

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Observable<T>.subscribeNext(onNext: (T) -> Unit): Disposable {
    // Errors go to Log.warn and completion is ignored, the same as subscribeBy with only onNext.
    return subscribe(onNext.asConsumer(), onErrorStub.asOnErrorConsumer(), onCompleteStub.asOnCompleteAction())
}

@CheckReturnValue
@SchedulerSupport(SchedulerSupport.NONE)
fun <T : Any> Single<T>.subscribeSuccess(onSuccess: (T) -> Unit): Disposable {
    return subscribe(onSuccess.asConsumer(), onErrorStub.asOnErrorConsumer())
}
