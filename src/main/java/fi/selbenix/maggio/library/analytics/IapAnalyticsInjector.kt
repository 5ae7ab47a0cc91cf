/*
 * Keeps the current subscription purchase details in LibraryAnalytics external attributes. On
 * construction it registers as an access-information listener on the optional provider and syncs
 * once, and each later successful update syncs again. A sync writes the receipt, purchase token,
 * order id and original purchase date when a subscription product exists. When none exists, it
 * removes those four attributes. Failed updates leave the attributes as they are, and with a null
 * provider nothing is registered or written.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.Date

internal class IapAnalyticsInjector(
    private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider?
) : IssueAccessInformationProvider.Listener {
    init {
        iapVerifyEntitlementsProvider?.addAccessInformationUpdatesListener(this)
        updateIapInformationInAnalytics()
    }

    private fun injectIapInformation(receipt: String?, purchaseToken: String?, orderId: String?, originalPurchaseDate: Date?) {
        // A missing date gives a null attribute value.
        val originalPurchaseDateString = originalPurchaseDate?.let { DateFormatProvider.formatRFC3339(it) }
        val entries = mapOf(
            "Receipt" to receipt,
            "PurchaseToken" to purchaseToken,
            "OrderIdentifier" to orderId,
            "OriginalPurchaseDate" to originalPurchaseDateString
        )
        LibraryAnalytics.addExternalAttributes(entries)
    }

    private fun removeIapInformation() {
        // These names must match the keys written in injectIapInformation so that removal clears
        // exactly what a sync can set.
        for (attributeName in arrayListOf(
            "Receipt",
            "PurchaseToken",
            "OrderIdentifier",
            "OriginalPurchaseDate"
        )) {
            LibraryAnalytics.removeExternalAttribute(attributeName)
        }
    }

    private fun updateIapInformationInAnalytics() {
        iapVerifyEntitlementsProvider?.let {
            val subscriptionProduct = it.currentSubscriptionProduct()
            if (subscriptionProduct != null) {
                injectIapInformation(subscriptionProduct.receipt, subscriptionProduct.purchaseToken, subscriptionProduct.orderId, subscriptionProduct.originalPurchaseDate)
            } else {
                removeIapInformation()
            }
        }
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        updateIapInformationInAnalytics()
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        e: Exception
    ) {
        // No-op.
    }
}
