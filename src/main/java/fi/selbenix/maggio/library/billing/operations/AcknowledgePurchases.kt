/*
 * Acknowledges Play Billing purchases as RxJava Singles. Each purchase's token is read from its
 * JSON and sent to BillingClient.acknowledgePurchase, and the listener turns the returned
 * BillingResult into success or error. acknowledgePurchases runs one such Single per purchase and
 * zips them into a single Unit result.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import org.json.JSONObject

private fun acknowledgePurchase(purchase: Purchase, billingClient: BillingClient, emitter: SingleEmitter<BillingResult>) {
    val purchaseJson = purchase.originalJson.let(::JSONObject)
    // Reads the "token" field, and falls back to "purchaseToken" when "token" is absent.
    val purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"))

    if (purchaseToken == null) {
        throw IllegalArgumentException("Purchase token must be set")
    }

    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
    val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { handleAcknowledgeResponse(emitter, it) }

    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
}

private fun handleAcknowledgeResponse(emitter: SingleEmitter<BillingResult>, it: BillingResult) {
    // Only OK counts as success; any other code becomes an error whose message carries the numeric
    // code.
    if (it.responseCode == BillingClient.BillingResponseCode.OK) {
        emitter.onSuccessIfNotDisposed(it)
    } else {
        emitter.onErrorIfNotDisposed(Exception("response code: ${it.responseCode}"))
    }
}

fun acknowledgePurchases(billingClient: BillingClient, purchases: List<Purchase>): Single<Unit> {
    // Zip succeeds only after every acknowledgement succeeds and fails on the first error; the
    // empty lambda discards the individual results.
    return Single.zip(List(purchases.size) {
        val purchase = purchases[it]
        acknowledgePurchase(billingClient, purchase)
    }) { }
}

fun acknowledgePurchase(billingClient: BillingClient, purchase: Purchase): Single<BillingResult> {
    return Single.create {
        acknowledgePurchase(purchase, billingClient, it)
    }
}
