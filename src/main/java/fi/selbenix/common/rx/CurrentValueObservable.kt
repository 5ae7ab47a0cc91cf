package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * An Observable backed by a BehaviorSubject.
 *
 * Subscribers are forwarded to the subject, and the last value it received can be read synchronously.
 */
class CurrentValueObservable<T: Any>(private val behaviorSubject: BehaviorSubject<T>): Observable<T>() {

    /**
     * Reads the subject directly, so it reflects values and completion of the subject even with no
     * subscribers here.
     */
    val hasValue get() = behaviorSubject.hasValue()

    /**
     * Null until the subject has received its first value; check hasValue first.
     */
    val value get() = behaviorSubject.value

    override fun subscribeActual(observer: Observer<in T>) {
        behaviorSubject.subscribe(observer)
    }

}
