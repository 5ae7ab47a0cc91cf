/*
 * Fetches the user's in-app and subscription purchases from Play Billing and delivers both lists
 * together, on the UI executor, to a FetchAllPurchasesResult. Each type is queried with
 * queryPurchasesAsync. Unacknowledged purchases found on the first query are acknowledged, and
 * that type is queried once more; if any are still unacknowledged, the fetch fails. Pending
 * purchases are left out of the result, and a failure of either type fails the whole fetch.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.SingleSource
import fi.selbenix.rxjava.schedulers.Schedulers
import org.json.JSONObject

fun fetchAllPurchases(billingClient: BillingClient, fetchAllPurchasesResult: FetchAllPurchasesResult) {
    // One Gson instance is shared by both queries and any refetch.
    val gson = Gson()

    val singleInApp = fetchPurchases(billingClient, BillingClient.ProductType.INAPP, gson)
    val singleSubscriptions = fetchPurchases(billingClient, BillingClient.ProductType.SUBS, gson)

    // Zip waits for both types and fails if either fails; the result callbacks run on the UI
    // executor.
    Single.zip(singleInApp, singleSubscriptions, ::combineProducts)
        .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
        .subscribeBy(
            onError = { fetchAllPurchasesResult.fetchFailed() },
            onSuccess = { fetchAllPurchasesResult.fetchedSuccessfully(it) }
        )
}

private fun combineProducts(inApp: List<InAppBillingPurchase>, subscriptions: List<InAppBillingPurchase>): InAppPurchaseDescriptions {
    return InAppPurchaseDescriptions(inApp, subscriptions)
}

private fun handleQueriedPurchases(
    emitter: SingleEmitter<List<InAppBillingPurchase>>,
    type: String,
    isFirstQuery: Boolean,
    billingClient: BillingClient,
    gson: Gson,
    billingResult: BillingResult,
    purchases: List<Purchase>
) {
    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        emitter.onErrorIfNotDisposed(Exception("Could not get purchases for type: $type"))
        return
    }

    val inAppBillingPurchases = mutableListOf<InAppBillingPurchase>()
    val purchasesToAcknowledge = mutableListOf<Purchase>()

    purchases.forEach { purchase ->
        val inAppBillingPurchase = gson.fromJson(purchase.originalJson, InAppBillingPurchase::class.java)

        // A purchase whose JSON lacks "acknowledged" counts as acknowledged; unacknowledged ones
        // are kept out of the result list whatever their state.
        if (purchase.originalJson.let(::JSONObject).optBoolean("acknowledged", true) == false) {
            purchasesToAcknowledge.add(purchase)
        } else if (inAppBillingPurchase.purchaseState != Purchase.PurchaseState.PENDING) {
            inAppBillingPurchases.add(inAppBillingPurchase)
        }
    }

    // Example: the first query returns A acknowledged and B not. B is acknowledged, the list
    // holding only A is dropped, and the refetch's result is emitted instead, with B included if
    // it is no longer pending.
    if (purchasesToAcknowledge.isEmpty()) {
        emitter.onSuccessIfNotDisposed(inAppBillingPurchases)
    } else if (isFirstQuery) {
        acknowledgePurchasesAndReFetch(billingClient, type, gson, purchasesToAcknowledge).subscribeBy(
            onError = { emitter.onErrorIfNotDisposed(it) },
            onSuccess = { emitter.onSuccessIfNotDisposed(it) })
    } else {
        // On the refetch, leftover unacknowledged purchases fail the query rather than starting
        // another round.
        emitter.onErrorIfNotDisposed(Exception("acknowledging purchases failed"))
    }
}

private fun refetchAfterAcknowledge(
    billingClient: BillingClient,
    type: String,
    gson: Gson,
    unit: Unit
): SingleSource<List<InAppBillingPurchase>> {
    // Runs only after every acknowledgement succeeded, since flatMap waits for the acknowledgement
    // Single.
    return fetchPurchases(billingClient, type, gson, isFirstQuery = false)
}

private fun acknowledgePurchasesAndReFetch(
    billingClient: BillingClient,
    type: String,
    gson: Gson,
    purchasesToAcknowledge: List<Purchase>
) = acknowledgePurchases(billingClient, purchasesToAcknowledge).flatMap { refetchAfterAcknowledge(billingClient, type, gson, it) }

private fun fetchPurchases(
    billingClient: BillingClient,
    type: String,
    gson: Gson,
    isFirstQuery: Boolean = true
): Single<List<InAppBillingPurchase>> {
    // The query is issued when the Single is subscribed to, and its listener completes the
    // emitter.
    return Single.create { emitter: SingleEmitter<List<InAppBillingPurchase>> ->
        emitFetchedPurchases(billingClient, type, isFirstQuery, gson, emitter)
    }
}

private fun emitFetchedPurchases(
    billingClient: BillingClient,
    type: String,
    isFirstQuery: Boolean,
    gson: Gson,
    emitter: SingleEmitter<List<InAppBillingPurchase>>
) {
    val queryResultListener = PurchasesResponseListener { billingResult, purchases ->
        handleQueriedPurchases(emitter, type, isFirstQuery, billingClient, gson, billingResult, purchases)
    }

    billingClient.queryPurchasesAsync(type, queryResultListener)
}
