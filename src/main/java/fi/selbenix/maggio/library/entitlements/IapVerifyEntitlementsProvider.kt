/*
 * Decides issue access from in-app purchase subscriptions that are verified over the network, and
 * keeps the last verification result cached on disk. On construction it loads the cached result
 * and subscribes to login changes. A login change, an explicit verify call, or an access check
 * that finds only expired subscriptions re-reads the purchased products. These are then sent for
 * verification, or the stored result is cleared when there are none. Access is all-or-nothing: one
 * valid subscription grants every issue and product.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.login.LoginStateProvider
import java.io.File
import java.net.URL
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class IapVerifyEntitlementsProvider(
    iapVerifyUrl: URL,
    appdataNetworking: IAppdataNetworking,
    private val iapProducts: IapProducts,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val cacheFile: File

) : IssueAccessInformationProvider, IapTokenProvider, LoginStateProvider.Listener {

    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    /**
     * Last verification result, taken from the network or the disk cache; null means no access and
     * no signed token.
     */
    internal var activeProducts: IapVerifyResponse? = null
    private val iapVerifyGateway = IapVerifyNetworkGateway(iapVerifyUrl, appdataNetworking)
    /**
     * Incremented for each verification request; a response whose captured number no longer
     * matches is stale and is dropped.
     */
    internal var promiseCounter = 0

    // IssueAccessInformationProvider

    override val identifier: EntitlementsSource = EntitlementsSource.IAP

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {

        if (listeners.contains(listener).not()) {
            listeners.add(listener)
        }

    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {

        listeners.remove(listener)

    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess = accessToEverything()

    override fun accessToProduct(productTag: String): IssueAccess = accessToEverything()

    /**
     * When there are subscriptions but none is valid, NO_ACCESS is returned at once. If any of
     * them has expired, a refresh also starts, and its result arrives later through the listeners.
     * A null result or null list also gives NO_ACCESS.
     */
    override fun accessToEverything(): IssueAccess =
        activeProducts?.subscriptions
            ?.let {
                if (it.none { product -> product.isValid() }) {
                    if (it.any { product -> product.hasExpired })
                        startNetworkUpdate()
                    IssueAccess.NO_ACCESS
                } else IssueAccess.HAS_ACCESS
            } ?: IssueAccess.NO_ACCESS

    // End

    override fun getSignedToken(): String? = activeProducts?.toks

    /**
     * Lists each configured subscription product as UNKNOWN, swapping in a PURCHASED entry when a
     * valid active subscription has the same id. Active subscriptions missing from the configured
     * list are left out.
     */
    fun getAllProducts(): List<SimpleIapProduct> {
        val allProducts = iapProducts.subscriptionProducts
            ?.map { SimpleIapProduct(it.identifier, SimpleIapProduct.State.UNKNOWN) }
            .orEmpty()
        val activeSubscriptions = activeProducts?.subscriptions
            ?.asSequence()
            ?.map {
                SimpleIapProduct(
                    it.productId,
                    if (it.isValid()) SimpleIapProduct.State.PURCHASED else SimpleIapProduct.State.UNKNOWN
                )
            }
            ?.filter { it.state == SimpleIapProduct.State.PURCHASED }
            ?.toList()
            .orEmpty()
        return allProducts.map { product ->
            activeSubscriptions.find { it.id == product.id }
                ?: product
        }
    }

    fun currentSubscriptionProduct(): SubscriptionProduct? {
        return activeProducts?.subscriptions?.find { it.isValid() }
    }

    fun verifyEntitlements(completion: (() -> Unit)? = null) {
        startNetworkUpdate(completion)
    }

    /**
     * Acts only when a result is held: it clears memory and disk, reports success and runs
     * completion; with no result, completion is not invoked.
     */
    private fun forgetExistingProductInformation(completion: (() -> Unit)? = null) {
        if (activeProducts != null) {
            deleteCachedProducts()
            notifyListenersOfSuccess()
            completion?.invoke()
        }
    }

    private fun startNetworkUpdate(completion: (() -> Unit)? = null) {
        // A null or empty purchase list leads to forgetting the stored result. Because let yields
        // Unit here, the elvis branch runs only when takeIf yields null.
        purchasedProductsGateway.getPurchasedProducts()
            .takeIf { it?.isEmpty == false }
            ?.let { getProductInformation(it, completion) }
            ?: forgetExistingProductInformation(completion)
    }

    private fun getProductInformation(descriptions: InAppPurchaseDescriptions, completion: (() -> Unit)? =  null) {
        // Example: two calls in a row set the counter to 1, then 2. When the first response
        // arrives, 1 != 2, so it is ignored, completion included.
        promiseCounter += 1
        val promiseNumber = promiseCounter
        iapVerifyGateway.purchasedProducts(descriptions)
            .successUi {
                if (promiseNumber != promiseCounter)
                    return@successUi

                // The response pairs the parsed result with its raw JSON, which is cached so the
                // next construction can rebuild it.
                val (entitlements, json) = it
                activeProducts = entitlements
                cacheProducts(json)
                notifyListenersOfSuccess()
                completion?.invoke()
            }
            .failUi {
                if (promiseNumber != promiseCounter)
                    return@failUi

                notifyListenersOfError(it)
                completion?.invoke()
            }
    }

    private fun deleteCachedProducts() {
        activeProducts = null
        cacheProducts("")
    }

    /**
     * Rebuilds the result from the cached JSON combined with the current purchased products; it
     * stays null if either one is null.
     */
    private fun loadCachedEntitlements() {
        Helpers.loadStringFromDisk(cacheFile)
            ?.let { json ->

                purchasedProductsGateway.getPurchasedProducts()
                    ?.let {
                        activeProducts = IapVerifyResponse.response(json, it)
                    }

            }
    }


    private fun cacheProducts(json: String) {

        Helpers.saveStringToDisk(cacheFile, json)

    }

    internal fun notifyListenersOfSuccess() {

        // Iterates over a copy so that a listener may add or remove listeners during its callback.
        listeners.toList().forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }

    }

    internal fun notifyListenersOfError(error: Exception) {

        listeners.toList().forEach { it.issueAccessInformationUpdateDidFailWithError(this, error) }

    }

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {

        startNetworkUpdate()

    }

    /**
     * Runs after the property initialisers above, so the gateway, listener list and cache file are
     * ready before the cache is read.
     */
    init {
        // Load whatever was cached from disk in last run (might be stale)
        loadCachedEntitlements()

        // Refresh entitlements whenever the login state changes
        Provider.loginStateProvider.get { it.addLoginStateListener(this) }


    }


}
