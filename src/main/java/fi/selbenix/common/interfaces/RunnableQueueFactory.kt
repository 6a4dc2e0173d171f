package fi.selbenix.common.interfaces

interface RunnableQueueFactory {
    /** A queue on the calling thread's looper. */
    fun newQueue(): RunnableQueue

    fun newMainThreadQueue(): RunnableQueue
}
