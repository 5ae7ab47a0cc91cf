/*
 * Helpers that complete SingleEmitters only while still undisposed and attach result callbacks to
 * Singles.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.SingleSubject

fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) {
        onError(error)
    }
}

fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(result: T) {
    if (!isDisposed) {
        onSuccess(result)
    }
}

/**
 * Each of these helpers subscribes once and returns the same Single, so every call adds a separate
 * subscription.
 */
fun <T> Single<T>.always(body: (T?, Throwable?) -> Unit): Single<T> {
    return apply {
        subscribe { result, error -> body(result, error) }
    }
}

fun <T> Single<T>.error(body: (Throwable) -> Unit): Single<T> {
    return apply {
        subscribe { result, error -> if (error != null) body(error) }
    }
}

val <T: Any?> SingleSubject<T>.isCompleted: Boolean
    get() = hasValue() || hasThrowable()

fun <T> Single<T>.success(body: (T) -> Unit): Single<T> {
    return apply {
        // Runs body only for a non-null result; errors are ignored.
        subscribe { result, error -> if (result != null) body(result) }
    }
}
