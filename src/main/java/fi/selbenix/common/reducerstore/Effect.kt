/*
 * Effect describes work that may emit actions through a sendAction callback, and nothing happens
 * until run is called with that callback. The combinators wrap run so that emitted actions are
 * transformed, filtered, chained or delivered on a scheduler.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

class Effect<A : Any>(
    val run: (sendAction: (A) -> Unit) -> Unit,
) {
    companion object {
        /**
         * The built effect calls sendAction once, synchronously, when it is run.
         */
        fun <A : Any> action(action: A): Effect<A> {
            return Effect { sendAction ->
                sendAction(action)
            }
        }
    }

    fun <B : Any> map(transform: (A) -> B): Effect<B> {
        return Effect { sendAction ->
            run { action ->
                sendAction(transform(action))
            }
        }
    }

    fun <B : Any> compactMap(maybeTransform: (A) -> (B?)): Effect<B> {
        return Effect { sendAction ->
            return@Effect run { action ->
                maybeTransform(action)?.let(sendAction)
                // The explicit Unit is needed because the safe-call result is Unit? and the
                // callback must return Unit.
                Unit
            }
        }
    }

    /**
     * Each action from this effect runs a new inner effect, and the inner effect's actions go to
     * the same sink.
     */
    fun <B : Any> flatMap(transform: (A) -> Effect<B>): Effect<B> {
        return Effect { senAction ->
            return@Effect run { action ->
                return@run transform(action).run(senAction)
            }
        }
    }

    /**
     * Only delivery moves to the scheduler; this effect's own run still executes on the caller's
     * thread.
     */
    fun receiveOn(scheduler: Scheduler): Effect<A> {
        return Effect { sendAction ->
            run { action ->
                scheduler.scheduleDirect {
                    sendAction(action)
                }
            }
        }
    }
}
