/*
 * Parses the verify server's JSON reply into an IapVerifyResponse. iapVerifyResponse reads the
 * required receipts object and toks string. It hands the optional product_receipts and
 * subscription_receipts arrays to parseSingles and parseSubscriptions. A missing required key or
 * an unparseable date throws, and IapVerifyResponse.response turns that into null. Each
 * subscription also gets a receipt string built from the matching purchase in the request
 * descriptions.
 */
@file:JvmName("IapVerifyResponseKt")

package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.DateFormatProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse the JSON reply from the server into an IapVerifyResponse holding SingleProduct and SubscriptionProduct objects.
 *
 * {@code
 * {
 *     "receipts":{
 *         "product_receipts":[
 *             {
 *                 "receipt":{
 *                     "productId":"monthly",
 *                     "transactionDate":1465383587274,
 *                     "transactionId":"TRANSACTION_ID"
 *                 },
 *                 "result":{
 *                     "error":"[DUPLICATE] This item is not purchased."
 *                 }
 *             },
 *         ],
 *         "subscription_receipts":[
 *             {
 *                 "product_id":"monthly",
 *                 "purchase_token":"PURCHASE_TOKEN",
 *                 "order_id":"ORDER_ID",
 *                 "expiration_date":"2016-06-22T15:19:32.274Z",
 *                 "latest_purchase_date":"2016-06-08T15:19:32.274Z",
 *                 "purchase_date": "2016-06-08T15:19:32.274Z"
 *             }
 *         ]
 *     },
 *     toks:"TOKS"
 * }
 * }
 */
internal fun iapVerifyResponse(
    data: String,
    descriptions: InAppPurchaseDescriptions
): IapVerifyResponse {
    val response = JSONObject(data)
    val receipts = response.getJSONObject("receipts")

    // optJSONArray yields null for an absent array, and each parser maps that null to an empty
    // list.
    val singles = parseSingles(receipts.optJSONArray("product_receipts"))
    val subscriptions = parseSubscriptions(receipts.optJSONArray("subscription_receipts"), descriptions)
    val toks = response.getString("toks")

    return IapVerifyResponse(singles, subscriptions, toks)
}

private fun parseSingles(singlesArray: JSONArray?): List<SingleProduct> {
    if (singlesArray == null) {
        return listOf()
    }

    val products = mutableListOf<SingleProduct>()

    (0..singlesArray.length() - 1)
        .map { i -> singlesArray.getJSONObject(i) }
        .forEach {
            val receipt = it.getJSONObject("receipt")

            // isNull is true when "error" is absent or JSON null, so this flag is true for a
            // receipt whose result has no error.
            val resultError = it.getJSONObject("result")
                .isNull("error")

            // Only receipts whose result carries no error become a SingleProduct; in the example
            // above, the entry with the DUPLICATE error is skipped.
            if (resultError) {
                val productId = receipt.getString("productId")
                products.add(SingleProduct(productId))
            }
        }

    return products
}

private fun parseSubscriptions(subscriptionsArray: JSONArray?, descriptions: InAppPurchaseDescriptions): List<SubscriptionProduct> {
    if (subscriptionsArray == null) {
        return listOf()
    }

    val products = mutableListOf<SubscriptionProduct>()
    val gson = Gson()

    (0..subscriptionsArray.length() - 1)
        .map { i -> subscriptionsArray.getJSONObject(i) }
        .forEach {
            val productId = it.getString("product_id")
            // Each date must parse as RFC 3339; a null from the parser makes !! throw, which fails
            // the whole response rather than just this entry.
            val latestPurchaseDate = DateFormatProvider.parseRFC3339(it.getString("latest_purchase_date"))!!
            val expirationDate = DateFormatProvider.parseRFC3339(it.getString("expiration_date"))!!

            val purchaseToken = it.getString("purchase_token")
            val orderId = it.getString("order_id")
            // Looks up the request's subscription purchase with the same productId.
            val receipt = receiptForPurchase(productId, descriptions, gson)
            val purchaseDate = DateFormatProvider.parseRFC3339(it.getString("purchase_date"))!!

            val product = SubscriptionProduct(productId, latestPurchaseDate, expirationDate, purchaseToken, orderId, receipt, purchaseDate)
            // Only products whose hasExpired is false are returned; the others are parsed and then
            // dropped.
            if (!product.hasExpired) {
                products.add(product)
            }
        }

    return products
}

/**
 * Serializes, with the given Gson, the first subscription description whose productId matches, and
 * falls back to an empty string when none matches.
 */
fun receiptForPurchase(
    productId: String,
    iapDescriptions: InAppPurchaseDescriptions,
    gson: Gson
): String = iapDescriptions.subscriptions
    .firstOrNull { it.productId == productId }
    ?.let { gson.toJson(it) }
    ?: ""
