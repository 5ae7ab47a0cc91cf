package fi.selbenix.common.rx

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource
import fi.selbenix.rxjava.subjects.SingleSubject

object Singles {
    // Creates a Single that completes through the success and error callbacks handed to the closure.
    fun <T> fromClosure(closure: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit): Single<T> {
        val subject = SingleSubject.create<T>()
        // The closure runs synchronously at creation, so work starts before anyone subscribes;
        // later subscribers still get the result.
        closure(subject::onSuccess, subject::onError)
        return subject
    }

    // Implemented through Single.zip method.
    fun all(singles: List<SingleSource<out Any>>, block: (Array<Any?>) -> Unit) {
        // Errors from any source are ignored here, and block runs only after every source
        // succeeds.
        Single.zip(singles) { block(it) }.subscribe({ }, { })
    }
}
