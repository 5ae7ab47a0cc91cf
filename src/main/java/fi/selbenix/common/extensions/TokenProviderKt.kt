/*
 * Turns the callback-based token request into a Single that emits the callback's result wrapped in
 * Optional. The request starts on the UI executor.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

fun TokenProvider.token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger): Single<Optional<String>> {
    return Single.create<Optional<String>> { emitter ->
        token(reason, trigger) {
            // Each callback result is emitted once as a success, so no error path is used here.
            emitter.onSuccess(Optional(it))
        }
    }.subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
