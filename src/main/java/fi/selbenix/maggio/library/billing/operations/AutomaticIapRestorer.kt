/*
 * Runs automatic purchase restores at most once per process for each kind. Maggio purchases are
 * restored through a temporary BillingServiceConnector, and the result reaches the caller's
 * callback. Paywall purchases are restored through a PurchaseManager. The once-only flags live in
 * the companion object, so every instance shares them, and each flag is set before its restore
 * starts, so a failed restore is not tried again. The connector is disposed after the restore
 * reports back, or by invalidate.
 */
package fi.selbenix.maggio.library.billing.operations

import android.content.Context
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder

class AutomaticIapRestorer(private val isIapEnabled: Boolean, private val context: Context) {
    private var billingServiceConnector: BillingServiceConnector? = null
    var restoringPaywallPurchasesAutomatically: Boolean = false
    /**
     * Read once at construction; later changes to the holder are not seen by this instance.
     */
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall

    companion object {
        private var automaticMaggioPurchasesRestorePerformed = false
        private var automaticPaywallPurchasesRestorePerformed = false

        private fun connectAndRestore(restorer: AutomaticIapRestorer, callback: (purchaseInfo: String?) -> Unit) {
            restorer.billingServiceConnector?.restorePurchasesForDist(object : RestorePurchases.RestorePurchasesResult {
                override fun restoredSuccessfully(purchaseInfo: String) {
                    // A blank purchase string is reported as null, the same as a failure.
                    if (purchaseInfo.isNotBlank()) {
                        callback(purchaseInfo)
                    } else {
                        callback(null)
                    }

                    restorer.unbindBillingServiceConnector()
                }

                override fun restoreFailed() {
                    callback(null)

                    restorer.unbindBillingServiceConnector()
                }
            })
        }

        private fun ignoreRestoreResult(billingResult: BillingResult, purchases: List<Purchase>?) {
            // no-op
        }
    }

    internal fun unbindBillingServiceConnector() {
        billingServiceConnector?.dispose()
        billingServiceConnector = null
    }

    fun restoreMaggioPurchases(callback: (purchaseInfo: String?) -> Unit) {
        // A skipped restore still answers the callback, with null.
        if (!isIapEnabled || automaticMaggioPurchasesRestorePerformed) {
            callback(null)
            return
        }

        automaticMaggioPurchasesRestorePerformed = true

        // Only the restore result reaches the callback; purchase-update results from the connector
        // are ignored.
        billingServiceConnector = BillingServiceConnector(
            context,
            { billingResult, purchases -> ignoreRestoreResult(billingResult, purchases) }
        ) {
            connectAndRestore(this, callback)
        }
    }

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        if (automaticPaywallPurchasesRestorePerformed) {
            return
        }

        if (newsPaywall == null) {
            return
        }

        val hasAccessToEverything = newsPaywall.hasAccessToEverything()

        // No restore is attempted when the paywall already grants access to everything.
        if (hasAccessToEverything == IssueAccess.HAS_ACCESS) {
            return
        }

        automaticPaywallPurchasesRestorePerformed = true
        // Public flag set just before the restore starts; this class never sets it back to false.
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases()
    }

    fun invalidate() {
        unbindBillingServiceConnector()
    }
}
