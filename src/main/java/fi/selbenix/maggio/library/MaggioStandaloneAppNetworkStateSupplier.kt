/*
 * Supplier that returns the NetworkStateProvider given at construction, the same instance on every
 * call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.networking.NetworkStateProvider

internal class MaggioStandaloneAppNetworkStateSupplier(provider: NetworkStateProvider) : () -> NetworkStateProvider {
    private val networkStateProvider: NetworkStateProvider = provider

    override fun invoke(): NetworkStateProvider = networkStateProvider
}
