/*
 * Wraps another TokenProvider. hasToken and token requests are forwarded unchanged, and only the
 * completion is re-posted through UiThreadExecutor.execute.
 */
package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

// A TokenProvider wrapper that delivers token callbacks on the UI thread
class UiThreadTokenProvider(private val tokenProvider: TokenProvider) : TokenProvider {

    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        tokenProvider.token(reason, trigger) { token ->
            UiThreadExecutor.execute {
                // A null token is forwarded as is, so callers must still handle null.
                completion(token)
            }
        }
    }
}
