/*
 * Restores in-app purchases along up to two paths, chosen by the constructor flags: a distribution
 * restore through a BillingServiceConnector that reports back by callback, and a PurchaseManager
 * restore for the news paywall. restorePurchases runs the first path and then the second, and
 * records in handled whether either one started. If neither started and an activity exists, it
 * shows the failure toast. The locale context, paywall and connector are read once, when the
 * object is built, so later changes to the holders are not seen.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast
import fi.joroistenlehti.R
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.IssueSync

internal class IapRestorer(
        private val isMaggioEnabled: Boolean,
        private val isNewsPaywallEnabled: Boolean,
        private val purchaseManager: PurchaseManager?,
        private val activityProvider: () -> Activity?,
) {

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall
    private val billingServiceConnector: BillingServiceConnector? =
            activityProvider()?.let { BillingServiceConnector(it, { _, _ -> }, {}) }


    fun restorePurchases() {
        val activity = activityProvider()

        fun successRestoringMessage(context: Context) =
                Toast.makeText(
                            context,
                            localeContext.getString(R.string.ui_restore_successful),
                            Toast.LENGTH_LONG
                        )
                        .show()

        fun failRestoreMessage(context: Context) =
                Toast.makeText(
                            context,
                            localeContext.getString(R.string.ui_detail_error_restore),
                            Toast.LENGTH_LONG
                        )
                        .show()

        // True whenever the Maggio flag is set and an activity exists, before the callback has
        // reported success or failure.
        var handled =
                if (isMaggioEnabled && activity != null) {
                    billingServiceConnector?.restorePurchasesForDist(
                            object :
                                    RestorePurchases.RestorePurchasesResult {
                                override fun restoredSuccessfully(purchaseInfo: String) {
                                    successRestoringMessage(activity)

                                    // Only activities that implement IssueSync receive the
                                    // restored purchase info; any other activity gets just the
                                    // toast.
                                    if (activity is IssueSync) {
                                        activity.syncIssues(purchaseInfo)
                                    }
                                }

                                override fun restoreFailed() {
                                    failRestoreMessage(activity)
                                }
                            }
                    )
                    true
                } else {
                    false
                }

        if (isNewsPaywallEnabled) {
            // A missing paywall here, or full access below, returns early and skips the final
            // failure toast, even when handled is still false.
            val newsPaywallInstance = newsPaywall ?: return

            if (newsPaywallInstance.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
                return
            }

            purchaseManager?.restorePurchases()
            handled = true
        }

        if (!handled && activity != null) {
            failRestoreMessage(activity)
        }
    }
}
