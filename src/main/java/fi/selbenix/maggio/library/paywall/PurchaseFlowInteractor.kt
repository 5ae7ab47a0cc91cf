/*
 * Connects purchase flow view events to billing. Close requests run the close listener and then
 * dispose the view. Purchase and restore requests are passed to PurchaseManager. The presenter is
 * registered as the IAP context's error listener at construction.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * PurchaseFlowInteractor contains the logic of the purchase flow.
 */
internal class PurchaseFlowInteractor(
    private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val closeListener: (() -> Unit)?
) : PurchaseFlowViewPresenter.Listener {

    /**
     * The close listener runs before the view is disposed.
     */
    private fun closeView() {
        closeListener?.invoke()
        purchaseFlowViewPresenter.dispose(true)
    }

    //region PurchaseFlowViewPresenter.Listener

    override fun onCloseButtonClicked() {
        closeView()
    }

    override fun onCloseViewRequest() {
        closeView()
    }

    override fun onRegisterClicked() {
        // Do nothing
    }

    override fun onResetMeterClicked() {
        // Do nothing
    }

    override fun onSignInClicked() {
        // Do nothing
    }

    /**
     * An identifier that is unknown, or whose product list has not loaded yet, is ignored
     * silently.
     */
    override fun onStartPurchase(productIdentifier: String) {
        val product = paywallIapContext?.productForIdentifier(productIdentifier)
        if (product != null) {
            purchaseManager?.purchase(product)
        }
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    //endregion

    //region Initialization

    init {
        // Replaces any error listener already set on the shared context.
        paywallIapContext?.purchaseErrorListener = purchaseFlowViewPresenter
    }

    //endregion
}
