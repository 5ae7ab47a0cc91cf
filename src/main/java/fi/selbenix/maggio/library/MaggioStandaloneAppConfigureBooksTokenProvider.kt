/*
 * Token provider that never supplies a token: hasToken is always false, and every request
 * completes at once with null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.shared.TokenProvider

class MaggioStandaloneAppConfigureBooksTokenProvider : TokenProvider {
    override val hasToken: Boolean
        get() {
            return false
        }

    override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
        completion(null)
    }
}
