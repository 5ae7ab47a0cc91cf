package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.exceptions.OnErrorNotImplementedException
import fi.selbenix.rxjava.plugins.RxJavaPlugins

/**
 * A single no-op typed Any?, so it fits as the default for any T.
 */
private val onNextStub: (Any?) -> Unit = {}
// An error that nobody handles goes to the global handler, as with a plain subscribe().
private val onErrorStub: (Throwable) -> Unit = { RxJavaPlugins.onError(OnErrorNotImplementedException(it)) }
private val onCompleteStub: () -> Unit = {}

/**
 * Subscribes with named callbacks; the ones left out do nothing (errors go to RxJavaPlugins).
 */
fun <T> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

/**
 * The same defaults for Single; onSuccess shares the no-op stub.
 */
fun <T> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = onNextStub
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })

/**
 * The extension above compiles to a static subscribeBy(Single, ...) with the same parameters. The
 * distinct JVM name keeps the two from clashing.
 */
@JvmName("subscribeSingleBy")
fun <T> subscribeBy(
    single: Single<T>,
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = onNextStub
): Disposable = single.subscribeBy(onError, onSuccess)
