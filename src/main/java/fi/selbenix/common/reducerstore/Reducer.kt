package fi.selbenix.common.reducerstore

/** Reduces a value and an action into a new value and a list of effects to run. */
public class Reducer<Value, Action>(
    public val run: (value: Value, action: Action) -> Pair<Value, List<Effect<Action>>>
)
