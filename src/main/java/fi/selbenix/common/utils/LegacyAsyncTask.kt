/*
 * Runs a block on a worker scheduler and hands its possibly null result to a block on the UI
 * executor. The void variants adapt Unit-returning blocks to asyncTask, and every variant returns
 * the subscription's Disposable.
 */
@file:JvmName("LegacyAsyncTask")

package fi.selbenix.common.utils

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * A legacy helper that runs [backgroundBlock] in the background and passes its result
 * to [mainBlock] on the UI executor.
 */
@JvmOverloads
fun <T : Any> asyncTask(
    backgroundBlock: () -> T?,
    mainBlock: (T?) -> Unit = {},
    executor: Executor? = null,
): Disposable {
    // The default worker is the io scheduler unless an executor is given. The result is wrapped in
    // Optional so a null can travel through the stream, and it is unwrapped through value for
    // mainBlock. Any error from backgroundBlock is rethrown from the error callback instead of
    // reaching mainBlock.
    return Single.just(Unit)
        .observeOn(executor?.let { Schedulers.from(it) } ?: Schedulers.io())
        .map { Optional(backgroundBlock()) }
        .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
        .subscribeBy(onError = {
            throw it
        }, onSuccess = {
            mainBlock(it.value)
        })
}

@JvmOverloads
fun voidAsyncTask(
    backgroundBlock: () -> Unit,
    mainBlock: () -> Unit,
    executor: Executor? = null,
): Disposable = asyncTask(backgroundBlock, { mainBlock() }, executor)

fun voidAsyncTask(backgroundBlock: () -> Unit, executor: Executor? = null): Disposable = voidAsyncTask(backgroundBlock, {}, executor)
