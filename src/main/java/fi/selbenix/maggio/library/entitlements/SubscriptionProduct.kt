/*
 * Subscription purchase record whose validity is judged against the current clock on each call.
 */
package fi.selbenix.maggio.library.entitlements

import java.util.Date

data class SubscriptionProduct(
    val productId: String,
    val start: Date,
    val end: Date,
    val purchaseToken: String,
    val orderId: String,
    val receipt: String,
    val originalPurchaseDate: Date
) {
    /**
     * Both bounds are strict, so at the exact end instant the subscription is neither valid nor
     * expired.
     */
    fun isValid(): Boolean {
        val now = Date()
        return start < now && end > now
    }

    val hasExpired: Boolean
        get() {
            val now = Date()
            return end < now
        }
}
