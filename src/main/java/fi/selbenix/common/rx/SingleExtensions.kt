/*
 * Bridges Singles and Kotlin coroutines both ways: coroutineSingle runs a suspend block each time
 * the Single is subscribed, and the suspend extensions await a Single's outcome. Emission helpers
 * drop results after disposal, and awaiting disposes the subscription if the waiting coroutine is
 * cancelled.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// Runs the block in a coroutine launched on subscribe; disposing the Single cancels the job.
public fun <T> coroutineSingle(
  scope: CoroutineScope,
  function: suspend CoroutineScope.() -> T
): Single<T> {
  // Deferring gives each subscription its own job variable, so one subscriber's disposal cancels
  // only its own coroutine.
  return Single.defer<T> {
    var job: Job? = null
    Single
    .create<T> { emitter ->
      job = scope.launch {
        try {
          onSuccessIfNotDisposed(emitter, function())
        } catch (throwable: Throwable) {
          // This also catches the CancellationException raised when doOnDispose cancels the job;
          // the disposed check keeps it from reaching the emitter.
          onErrorIfNotDisposed(emitter, throwable)
        }
      }
    }
    .doOnDispose { job?.cancel() }
    .doFinally { job = null }
  }
}

public fun <T> SingleSubject<T>.isCompleted(): Boolean =
  hasValue() || hasThrowable()

public fun <T> onErrorIfNotDisposed(emitter: SingleEmitter<T>, exception: Throwable) {
  if (!emitter.isDisposed) emitter.onError(exception)
}

public fun <T> onSuccessIfNotDisposed(emitter: SingleEmitter<T>, value: T) {
  if (!emitter.isDisposed) emitter.onSuccess(value)
}

public suspend fun <T> Single<T>.valueOrNull(): T? {
  return try {
    valueOrThrow()
  } catch (throwable: Throwable) {
    // Catching Throwable also turns cancellation of the awaiting coroutine into a logged null.
    Log.warn(throwable)
    null
  }
}

public suspend fun <T> Single<T>.valueOrThrow(): T =
  suspendCancellableCoroutine { continuation ->
    val disposable = subscribe(
      { result -> continuation.resume(result) },
      { throwable -> continuation.resumeWithException(throwable) }
    )
    // Without this, a cancelled caller would leave the subscription running.
    continuation.invokeOnCancellation { disposable.dispose() }
  }

public suspend fun <T> Single<T>.valueResult(): Result<T> =
  suspendCancellableCoroutine { continuation ->
    val disposable = subscribe(
      { result -> continuation.resume(Result.success(result)) },
      { throwable -> continuation.resume(Result.failure(throwable)) }
    )
    continuation.invokeOnCancellation { disposable.dispose() }
  }
