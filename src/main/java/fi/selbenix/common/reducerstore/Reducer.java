package fi.selbenix.common.reducerstore;

import kotlin.jvm.functions.Function2;

/**
 * A Reducer is a function that takes a State and an Action and returns the resulting State. A simple
 * reducer will look like:
 *
 * <code>
 *     fun counter(state: Int, action: Int): Int {
 *         when(action):
 *             INCREMENT -> state++
 *             DECREMENT -> state--
 *             RESET -> state = 0
 *     }
 * </code>
 */

public final class Reducer<Value, Action> {
    /**
     * Takes the current state and an action and returns the next state. The reducer holds no state
     * of its own.
     */
    private final Function2<Value, Action, Value> run;

    /**
     * @param run the function that defines this reducer
     */
    public Reducer(Function2<Value, Action, Value> run) {
        if (run == null) {
            throw new NullPointerException("run must not be null");
        } else {
            this.run = run;
        }
    }

    /**
     * Callers apply the reducer by invoking this function.
     */
    public final Function2<Value, Action, Value> getRun() {
        return this.run;
    }
}
