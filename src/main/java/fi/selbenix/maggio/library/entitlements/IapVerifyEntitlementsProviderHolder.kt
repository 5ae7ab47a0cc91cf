/*
 * Keeps one IapVerifyEntitlementsProvider for process-wide access. configure builds it from the
 * given URL, networking, products, gateway and cache file, and replaces any earlier instance.
 * Reading iapVerifyEntitlementsProvider before configure throws, so callers should check
 * isConfigured first.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.editions.internal.model.IapProducts
import java.io.File
import java.net.URL

internal object IapVerifyEntitlementsProviderHolder {
    private var _iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? = null

    fun configure(
        iapVerifyUrl: URL,
        appdataNetworking: IAppdataNetworking,
        iapProducts: IapProducts,
        purchasedProductsGateway: PurchasedProductsGateway,
        cacheFile: File
    ) {
        _iapVerifyEntitlementsProvider =
            IapVerifyEntitlementsProvider(
                iapVerifyUrl,
                appdataNetworking,
                iapProducts,
                purchasedProductsGateway,
                cacheFile
            )
    }

    /**
     * Throws a plain Exception rather than returning null, so any access before configure fails at
     * once.
     */
    val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider
        get() =
            _iapVerifyEntitlementsProvider
                ?: throw Exception("class not configured")

    val isConfigured: Boolean
        get() = _iapVerifyEntitlementsProvider != null
}
