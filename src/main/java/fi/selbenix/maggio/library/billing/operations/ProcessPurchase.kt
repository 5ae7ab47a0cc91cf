/*
 * Turns a Play Billing purchase callback into a receipt string for the distribution flow. The
 * response code is mapped to a PurchasePreCheckResult, and an unacknowledged purchase is
 * acknowledged first. The purchase's original JSON is then wrapped under a type-specific key. The
 * result or any error goes to the DistProcessPurchaseResult on the UI executor, while a
 * cancellation or any other code is reported at once.
 */
@file:JvmName("ProcessPurchase")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject

private fun acknowledgePurchaseIfNeeded(
        client: BillingClient,
        billingResult: BillingResult,
        purchase: Purchase
): Single<BillingResult> {
    val acknowledged = purchase.isAcknowledged
    // An already-acknowledged purchase skips the acknowledge call and passes the original billing
    // result on unchanged.
    return if (acknowledged) {
        Single.just(billingResult)
    } else {
        acknowledgePurchase(client, purchase)
    }
}

internal fun preCheckPurchaseResult(purchaseResult: BillingResult?): PurchasePreCheckResult {
    if (purchaseResult == null) {
        return PurchasePreCheckResult.FAILED
    }

    return PurchasePreCheckResult.fromInt(purchaseResult.responseCode)
}

internal fun processPurchaseForDist(
        billingClient: BillingClient,
        inAppBillingProduct: InAppBillingProduct,
        billingResult: BillingResult,
        purchases: List<Purchase>?,
        processPurchaseResult: DistProcessPurchaseResult
) {
    // A null list, or any count other than one such as two purchases, returns without calling any
    // callback.
    if (purchases == null || purchases.size != 1) {
        return
    }

    when (preCheckPurchaseResult(billingResult)) {
        PurchasePreCheckResult.OK -> {
            val purchase = purchases.first()
            acknowledgePurchaseIfNeeded(billingClient, billingResult, purchase)
                    .map {
                        val purchaseInfo = JSONObject(purchase.originalJson)
                        val purchasesJsonArray = JSONArray().apply { put(purchaseInfo) }
                        val transactionInfo = JSONObject()
                        val key =
                                BillingServiceConnector.getDistKeyForType(inAppBillingProduct.type)

                        if (key.isNullOrBlank()) {
                            throw Exception("Invalid type")
                        }

                        transactionInfo.put(key, purchasesJsonArray)
                        transactionInfo.toString()
                    }
                    .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
                    .subscribeBy(
                            onError = { processPurchaseResult.purchaseProcessingFailed() },
                            onSuccess = { receipt ->
                                processPurchaseResult.purchaseProcessedForDist(receipt)
                            }
                    )
        }
        PurchasePreCheckResult.CANCELED -> {
            processPurchaseResult.purchaseCanceled()
        }
        else -> {
            processPurchaseResult.purchaseProcessingFailed()
        }
    }
}
