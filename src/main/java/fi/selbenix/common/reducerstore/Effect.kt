package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

/** Describes side effects to perform, or actions to feed back into the store. The effect is performed by calling
 * [run] with a callback that receives the resulting actions. */
@Suppress("unused")
public class Effect<A>(public val run: (callback: (A) -> Unit) -> Unit) {

    /** Apply transform to values from [run] */
    public fun <B> map(f: (A) -> B): Effect<B> {
        // The transform runs once per value delivered by run, on whatever thread delivers it.
        return Effect { callback -> run { a -> callback(f(a)) } }
    }

    /**
     * Apply transform to values from [run] and filter out null values
     */
    public fun <B: Any> compactMap(f: (A) -> B?): Effect<B> {
        return Effect { callback ->
            run { a ->
                f(a)?.let(callback)
            }
        }
    }

    /** Map to another effect */
    public fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> {
        // Each value from this effect starts the whole inner effect, so one inner value can arrive
        // more than once.
        return Effect { callback -> run { a -> f(a).run { b -> callback(b) } } }
    }

    /** Schedule events from [run] back to [scheduler] */
    public fun receiveOn(scheduler: Scheduler): Effect<A> {
        // Only delivery is moved to scheduler; run itself still executes on the calling thread.
        return Effect { callback -> run { a -> scheduler.scheduleDirect { callback(a) } } }
    }

    /**
     * An action effect calls back synchronously, so a store handles its action before run returns.
     */
    public companion object {
        /** Create an effect for a synchronous action. */
        public fun <A> action(action: A): Effect<A> = Effect { callback -> callback(action) }
    }

}
