/*
 * Thin wrappers that pass the scope, context or executor explicitly as an argument to
 * kotlinx.coroutines builders.
 */
package fi.selbenix.common.coroutines

import java.util.concurrent.Executor

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

fun <T> asyncWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Deferred<T> =
    scope.async(block = block)

fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch(block = block)

/**
 * JvmName is needed because this extension compiles to a static method with the same parameters as
 * the two-argument top-level function.
 */
@JvmName("launchInScope")
fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job =
    launchWithOuterScope(this, block)


/**
 * Blocks the calling thread until block finishes, using runBlocking's own event loop.
 */
fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T =
    runBlocking(EmptyCoroutineContext, block)

/**
 * Each call wraps the executor in a new dispatcher and does not close it.
 */
suspend fun <T> withExecutorContext(executor: Executor, block: suspend CoroutineScope.() -> T): T =
    withContext(executor.asCoroutineDispatcher(), block)

suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(context, block)
