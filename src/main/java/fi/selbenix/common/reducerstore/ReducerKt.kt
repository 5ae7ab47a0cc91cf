/*
 * Wraps a reducer so each reduce also returns an extra effect, put first in its effect list, that
 * passes the action and new value to a callback or to the log. These effects never call their
 * callback, so they feed no actions back into the store.
 */
@file:JvmName("ReducerKt")

package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

/** Send action data to [f] before reducing */
public fun <Value, Action: Any> Reducer<Value, Action>.debug(f: (action: Action, value: Value) -> Unit): Reducer<Value, Action> {
    return Reducer { value, action ->
        val (newValue, effects) = run(value, action)
        val debugEffect = Effect<Action> {
            f(action, newValue)
        }
        // Index 0 makes this effect run before the reducer's own effects, because the store runs
        // them in list order.
        Pair(newValue, effects.toMutableList().apply { add(0, debugEffect)})
    }
}

/** Log reduce actions */
public fun <Value, Action: Any> Reducer<Value, Action>.logging(): Reducer<Value, Action> {
    return Reducer { value, action ->
        val (newValue, effects) = run(value, action)
        val effect = Effect<Action> {
            Log.debug("""Reducer run:
                    |Action: ${action}
                    |Value: ${newValue}
                    |------------------------------------------
                """.trimMargin())
        }
        Pair(newValue, effects.toMutableList().apply { add(0, effect)})
    }
}
