/*
 * Ties an object's lifetime to a subscription: WrappingObserver hands its downstream observer a
 * composite holding the upstream disposable and a KeepAliveDisposable, so the kept object stays
 * referenced until that composite is disposed.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

/**
 * A disposable that holds a strong reference to an object until it is disposed.
 */
data class KeepAliveDisposable(
    private var keepAlive: Any?
): Disposable {

    override fun dispose() {
        keepAlive = null
    }

    /**
     * A null constructor argument makes this report disposed from the start.
     */
    override fun isDisposed() = keepAlive == null

    data class WrappingObserver<T: Any?>(val wrapped: Observer<T>, val keepAlive: Any): Observer<T> {
        override fun onSubscribe(disposable: Disposable) {
            val cd = CompositeDisposable()
            cd.add(disposable)
            cd.add(KeepAliveDisposable(keepAlive))
            wrapped.onSubscribe(cd)
        }

        override fun onComplete() = wrapped.onComplete()

        override fun onError(e: Throwable) = wrapped.onError(e)

        override fun onNext(t: T) = wrapped.onNext(t)
    }
}
