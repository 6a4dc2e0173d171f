/*
 * Exposes the shared ExecutorPool executors as coroutine dispatchers, so coroutines and executor
 * tasks run on the same threads.
 */
package fi.selbenix.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/** The [ExecutorPool]'s executors as coroutine dispatchers. */
object CoroutineContexts {
    /**
     * A getter, so Dispatchers.Main is read on each access rather than stored when the object
     * initializes.
     */
    val main: CoroutineDispatcher get() = Dispatchers.Main
    /**
     * These four are each created once, on the object's first use.
     */
    val cpu: CoroutineDispatcher = ExecutorPool.INSTANCE.cpuExecutor.asCoroutineDispatcher()
    val cpuPool: CoroutineDispatcher = ExecutorPool.INSTANCE.cpuPoolExecutor.asCoroutineDispatcher()
    val fs: CoroutineDispatcher = ExecutorPool.INSTANCE.fsExecutor.asCoroutineDispatcher()
    val network: CoroutineDispatcher = ExecutorPool.INSTANCE.networkCpuPool.asCoroutineDispatcher()
}
