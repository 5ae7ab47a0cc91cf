/*
 * Callbacks for a purchase attempt that failed or was canceled.
 */
package fi.selbenix.maggio.library.billing.operations

interface IProcessPurchaseResult {
    fun purchaseProcessingFailed()
    fun purchaseCanceled()
}
