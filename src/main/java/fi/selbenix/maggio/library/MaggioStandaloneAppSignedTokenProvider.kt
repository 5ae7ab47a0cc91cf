/*
 * Supplies the signed token from the IAP verify entitlements provider, or null when the holder
 * isn't configured or the provider returns none.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder

internal object MaggioStandaloneAppSignedTokenProvider : () -> String? {
    override fun invoke(): String? {
        val holder = IapVerifyEntitlementsProviderHolder
        val provider: IapVerifyEntitlementsProvider? = if (holder.isConfigured) holder.iapVerifyEntitlementsProvider else null
        return provider?.getSignedToken()
    }
}
