/*
 * Process-wide gateway that stores purchased in-app products on a configured UserProfile. Until
 * configure is called, reads return null and writes are silently dropped. A later configure call
 * switches both reads and writes to the new profile.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

object UserProfilePurchasedProductsGateway : PurchasedProductsGateway {
    private var userProfile: UserProfile? = null

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    val isConfigured: Boolean
        get() = this.userProfile != null

    override fun getPurchasedProducts(): InAppPurchaseDescriptions? =
        userProfile?.inAppPurchaseDescriptions

    override fun setPurchasedProducts(inAppPurchaseDescriptions: InAppPurchaseDescriptions?) {
        userProfile?.inAppPurchaseDescriptions = inAppPurchaseDescriptions
    }
}
