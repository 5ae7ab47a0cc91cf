/*
 * Receives billing events from PurchaseManager, keeps the single and subscription product lists,
 * records analytics for each purchase and restore step, and passes purchased products to the
 * profile gateway before entitlements are verified again. A purchase is tracked through
 * productBeingPurchased: onStartPurchase sets it, and the cancel, fail or success path reports the
 * outcome and clears it. Success analytics and all restore callbacks run inside the completion of
 * entitlement verification. Callbacks for update-started steps and for distribution steps do
 * nothing.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * restoreIsTriggeredByUser is asked again on each restore event and only gates analytics.
 * onRestoreSubscriptionCallback gets (purchases, false) when a restore completes and (null, true)
 * when it fails.
 */
class PaywallIapContext(
    private val restoreIsTriggeredByUser: () -> Boolean,
    private val onRestoreSubscriptionCallback: ((InAppPurchaseDescriptions?, Boolean) -> Unit)? = null
) : PurchaseManager.Events {

    /**
     * Null means the list has not arrived yet, which is different from an empty list.
     * checkProductsUpdated depends on that difference.
     */
    private var singleProducts: List<InAppBillingProduct>? = null
    private var subscriptionProducts: ArrayList<InAppBillingProduct>? = null
    /**
     * Read once at construction, so configuring the holder later has no effect on this instance.
     */
    private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? = if (IapVerifyEntitlementsProviderHolder.isConfigured) IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider else null
    private val userProfilePurchasedProductsGateway = UserProfilePurchasedProductsGateway.takeIf { UserProfilePurchasedProductsGateway.isConfigured }

    /**
     * Set to the gateway's products when a restore starts, then replaced by the restored purchases
     * when the restore completes.
     */
    private var currentProducts: InAppPurchaseDescriptions? = null
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null

    /**
     * Non-null only between onStartPurchase and the cancel, fail or success handling that clears
     * it.
     */
    private var productBeingPurchased: InAppBillingProduct? = null
    var onUpdateIapProductsCallback: (() -> Unit)? = null
    var purchaseErrorListener: PurchaseErrorListener? = null

    /**
     * Singles are searched before subscriptions, so an identifier found in both lists resolves to
     * the single product. Returns null while neither list has loaded.
     */
    fun productForIdentifier(identifier: String): InAppBillingProduct? {
        return singleProducts.orEmpty().firstOrNull { it.identifier == identifier }
            ?: subscriptionProducts.orEmpty().firstOrNull { it.identifier == identifier }
    }

    private fun analyticsPurchaseBegan(product: InAppBillingProduct) {
        val event = createIapProductEvent("IAP Purchase Began", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseSucceeded(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Successful", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseCanceled(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Cancelled", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseFailed(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Failed", product)
        LibraryAnalytics.write(event)
    }

    /**
     * Fires only once both lists are non-null, then again on every later update of either list.
     * For example, subscriptions arriving first does nothing, and the singles arriving afterwards
     * fire the callback.
     */
    private fun checkProductsUpdated() {
        if (singleProducts != null && subscriptionProducts != null) {
            onUpdateIapProductsCallback?.invoke()
        }
    }

    private fun createIapProductEvent(name: String, product: InAppBillingProduct): Event {
        return Event.create(name)
            .withAttribute("PriceGross", product.priceForAnalytics)
            .withAttribute("PurchaseType", product.typeForAnalytics)
            .withAttribute("Currency", product.priceCurrencyCode)
    }

    /**
     * With no product being tracked, only an error is logged and the error listener is not called.
     * Clearing the product after reporting makes a repeated cancel or fail log an error instead of
     * reporting twice.
     */
    private fun purchaseCanceled() {
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
        } else {
            purchaseErrorListener?.onPurchaseError(product.identifier)
            analyticsPurchaseCanceled(product)

            productBeingPurchased = null
        }
    }

    private fun purchaseFailed() {
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
        } else {
            purchaseErrorListener?.onPurchaseError(product.identifier)
            analyticsPurchaseFailed(product)

            productBeingPurchased = null
        }
    }

    private fun purchaseSucceeded() {
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
        } else {
            analyticsPurchaseSucceeded(product)

            productBeingPurchased = null
        }
    }

    /**
     * The gateway is updated before verification starts. onCompleted runs only from the provider's
     * callback, so with no provider configured it never runs.
     */
    private fun updateEntitlementsWithPurchases(purchases: InAppPurchaseDescriptions, onCompleted: () -> Unit) {
        userProfilePurchasedProductsGateway?.purchasedProducts = purchases
        iapVerifyEntitlementsProvider?.verifyEntitlements { onCompleted() }
    }

    override fun onSingleProductsUpdating() {}

    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
        singleProducts = products
        checkProductsUpdated()
    }

    override fun onSingleProductsFailed() {}

    override fun onSubscriptionProductsUpdating() {}

    override fun onSubscriptionProducts(products: ArrayList<InAppBillingProduct>) {
        subscriptionProducts = products
        checkProductsUpdated()
    }

    override fun onSubscriptionProductsFailed() {}

    override fun onPurchaseStarted() {}

    override fun onStartPurchase(product: InAppBillingProduct) {
        productBeingPurchased = product
        analyticsPurchaseBegan(product)
    }

    override fun onPurchaseCanceled() {
        purchaseCanceled()
    }

    /**
     * The null check stops purchaseSucceeded from logging an error for a completion that has no
     * tracked product, for example after a cancel has already cleared it.
     */
    override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions, onCompleted = {
            if (productBeingPurchased != null) {
                purchaseSucceeded()
            }
        })
    }

    override fun onPurchaseFailed() {
        purchaseFailed()
    }

    /**
     * A purchase that fails to start is reported the same way as a failed purchase, including the
     * error listener call.
     */
    override fun onStartPurchaseFailed() {
        purchaseFailed()
    }

    override fun onRestoreStarted() {
        currentProducts = userProfilePurchasedProductsGateway?.purchasedProducts

        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Began"))
        }
    }

    /**
     * Order inside the completion: analytics, then the restore callback with no error, then
     * restoredActiveSubscriptionCallback only if at least one subscription was restored, then the
     * currentProducts snapshot.
     */
    override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions, onCompleted = {
            if (restoreIsTriggeredByUser()) {
                LibraryAnalytics.write(Event.create("Restore Completed"))
            }

            onRestoreSubscriptionCallback?.invoke(inAppPurchaseDescriptions, false)

            if (inAppPurchaseDescriptions.subscriptions.isNotEmpty()) {
                restoredActiveSubscriptionCallback?.invoke()
            }

            currentProducts = inAppPurchaseDescriptions
        })
    }

    /**
     * Entitlements are left untouched on failure. The callback receives null purchases with the
     * error flag set.
     */
    override fun onRestoreFailed() {
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Failed"))
        }

        onRestoreSubscriptionCallback?.invoke(null, true)
    }

    override fun onDistRestoreStarted() {}

    override fun onDistRestore(purchaseInfo: String?) {}

    override fun onDistRestoreFailed() {}

    override fun onPurchaseProcessedForDist(purchaseInfo: String) {}

    override fun onPurchaseProcessingFailed() {}

    /**
     * Receives the identifier of the product whose purchase was canceled or failed.
     */
    interface PurchaseErrorListener {

        fun onPurchaseError(productIdentifier: String)
    }
}
