package fi.selbenix.maggio.library.billing

/**
 * Holds one purchase record. Only packageName, productId and purchaseToken must be given; the
 * other fields have defaults.
 */
data class InAppBillingPurchase(
    val autoRenewing: Boolean = false,
    val orderId: String? = null,
    val packageName: String,
    val productId: String,
    val purchaseTime: Long? = null,
    val purchaseState: Int? = 0,
    val developerPayload: String? = null,
    val purchaseToken: String,
)
