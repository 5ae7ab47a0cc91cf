/*
 * Callback for a processed purchase that also receives the Dist purchase string.
 */
package fi.selbenix.maggio.library.billing.operations

interface DistProcessPurchaseResult : IProcessPurchaseResult {
    fun purchaseProcessedForDist(purchaseInfo: String)
}
