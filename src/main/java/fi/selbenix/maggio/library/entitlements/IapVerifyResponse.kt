/*
 * Wraps the parsed verify reply. response logs the exception and returns null instead of throwing
 * when the JSON is malformed or lacks required fields.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log

internal class IapVerifyResponse(
    val singles: List<SingleProduct>,
    val subscriptions: List<SubscriptionProduct>,
    val toks: String
) {
    companion object {
        fun response(data: String, iapDescriptions: InAppPurchaseDescriptions): IapVerifyResponse? =
            try {
                iapVerifyResponse(data, iapDescriptions)
            } catch (exception: Exception) {
                Log.error(exception)
                null
            }
    }
}
