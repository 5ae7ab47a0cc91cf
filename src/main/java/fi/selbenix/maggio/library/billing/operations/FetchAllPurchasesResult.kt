package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * Outcome of fetchAllPurchases: the in-app and subscription purchases together, or a failure.
 */
interface FetchAllPurchasesResult {
    /**
     * A single result covers both kinds of purchase; a failure of either ends in fetchFailed.
     */
    fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions)
    fun fetchFailed()
}
