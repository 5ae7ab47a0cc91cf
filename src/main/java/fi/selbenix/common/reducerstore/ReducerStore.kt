package fi.selbenix.common.reducerstore

import android.os.Looper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/** Store that uses Reducer to maintain state and run effects.
 *
 * **Requires that send() is called on [requiredLooper] when one is given**
 * */
public class ReducerStore<Value, Action>(
    private val initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    private val requiredLooper: Looper? = null,

    private var value: Value = initialValue,
    private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create()
) {

    public val currentValue: Value
        get() = value

    public val valueObservable: Observable<StoreValueChange<Value>>
        get() = valuePublisher

    private fun updateValue(value: Value) {
        // Subscribers are notified before value is assigned, so currentValue still returns the old
        // value inside onNext.
        valuePublisher.onNext(StoreValueChange(old = this.value, new = value))
        this.value = value
    }

    public fun send(action: Action) {
        if (requiredLooper != null && Looper.myLooper() != requiredLooper) {
            // Checked before reducing, so a wrong-thread send leaves the value unchanged.
            throw AssertionError("Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))")
        }

        // Reduces against the current value, which a nested send may already have replaced.
        val (newValue, effects) = reducer.run(value, action)

        updateValue(newValue)

        // Actions produced by effects are fed back into the store
        effects.forEach { effect ->
            effect.run { effectAction -> send(effectAction) }
        }
    }
}
