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
        // Value is assigned before subscribers are notified, so currentValue returns the new
        // value inside onNext; the old value is carried in the change.
        val old = this.value
        this.value = value
        valuePublisher.onNext(StoreValueChange(old = old, new = value))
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
