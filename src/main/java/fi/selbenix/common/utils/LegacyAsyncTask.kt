/*
 * Runs a block on a background scheduler and passes its result to a callback on the UI executor,
 * returning a Disposable that stops delivery. The void variants reuse asyncTask with Unit results.
 */
@file:JvmName("LegacyAsyncTask")

package fi.selbenix.common.utils

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.concurrent.Executor

@JvmOverloads
fun voidAsyncTask(backgroundOperation: () -> Unit, resultUiOperation: () -> Unit, executor: Executor? = null): Disposable =
    asyncTask(backgroundOperation, { resultUiOperation() }, executor)

fun voidAsyncTask(backgroundOperation: () -> Unit, executor: Executor? = null): Disposable =
    voidAsyncTask(backgroundOperation, {}, executor)

@JvmOverloads
fun <T> asyncTask(backgroundOperation: () -> T, resultUiOperation: (T) -> Unit = {}, executor: Executor? = null): Disposable =
    Single.fromCallable { Optional(backgroundOperation()) }
        .subscribeOn(executor?.let { Schedulers.from(it) } ?: Schedulers.io())
        .observeOn(Schedulers.from(ExecutorPool.INSTANCE.uiExecutor))
        .subscribeBy(
            onError = { throw it },
            onSuccess = { optional -> @Suppress("UNCHECKED_CAST") resultUiOperation(optional.value as T) }


        )
