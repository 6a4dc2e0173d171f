/*
 * A Reducer wraps a function that returns the next value together with the effects to run
 * afterwards. logging and debug wrap a reducer so that an extra effect reports each action and the
 * resulting value.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

typealias Reduce<Value, Action> = (value: Value, action: Action) -> Pair<Value, List<Effect<Action>>>

class Reducer<Value : Any, Action : Any>(
    val run: Reduce<Value, Action>,
)

fun <Value : Any, Action : Any> logging(reducer: Reducer<Value, Action>): Reducer<Value, Action> {
    return debug(reducer) { action, value ->
        Log.debug(
            """Reducer run:
                    |Action: $action
                    |Value: $value
                    |------------------------------------------
                    """.trimMargin()
        )
    }
}

fun <Value : Any, Action : Any> debug(
    reducer: Reducer<Value, Action>,
    debug: (Action, Value) -> Unit,
): Reducer<Value, Action> {
    // The debug effect is placed first, so it runs before the reducer's own effects and sees the
    // new value, not the old one.
    return Reducer { value, action ->
        reducer.run(value, action).let { (newValue, sideEffects) ->
            Pair(newValue, listOf(Effect<Action> { debug(action, newValue) }) + sideEffects)

        }
    }
}
