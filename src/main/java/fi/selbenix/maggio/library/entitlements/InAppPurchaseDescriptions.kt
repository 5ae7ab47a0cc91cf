/*
 * Holds the single and subscription purchases sent to the server for verification.
 * jsonRepresentation serializes the whole object with Gson, and fromJson reads it back. isEmpty is
 * a computed getter with no backing field, so Gson leaves it out.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * To pass all purchases as json to server, so it can verify them.
 */
data class InAppPurchaseDescriptions constructor(
    val singles:       List<InAppBillingPurchase>,
    val subscriptions: List<InAppBillingPurchase>
) {
    val isEmpty: Boolean
        get() = singles.isEmpty() && subscriptions.isEmpty()

    fun jsonRepresentation(): String = Gson()
        .toJson(this)

    companion object {
        fun fromJson(json: String): InAppPurchaseDescriptions = Gson()
            .fromJson<InAppPurchaseDescriptions>(json, InAppPurchaseDescriptions::class.java)
    }
}
