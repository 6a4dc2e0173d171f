package fi.selbenix.common.interfaces

/** Runs posted work on the thread the queue belongs to. */
interface RunnableQueue {
    fun post(r: Runnable)

    fun postDelayed(delayMillis: Long, r: Runnable)
}
