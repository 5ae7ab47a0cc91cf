/*
 * Builds a JSON context for a paywall page shown in a web view and injects it through a script
 * call. updateContext gathers the free-article count, the subscription products with their billing
 * prices and states, the signed-in user, the news access string and a restore flag.
 * passContextToWebView then inlines that JSON into a richie.paywall.setContext call.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import org.json.JSONArray
import org.json.JSONObject

class PaywallHtmlContext {
    companion object {

        private fun iapProductsJson(
            iapProducts: List<SimpleIapProduct>,
            iapContext: PaywallIapContext?
        ): JSONObject {
            val products = JSONObject()
            val productsJsonArray = JSONArray()

            iapProducts.forEach { iapProduct ->
                val iapProductJson = JSONObject()
                iapProductJson.put("identifier", iapProduct.id)
                // A price is added only when the billing context knows the product. Otherwise the
                // product entry carries just its identifier and state.
                val inAppBillingProduct = iapContext?.productForIdentifier(iapProduct.id)
                inAppBillingProduct?.price?.let {
                    iapProductJson.put("price", it)
                }
                val state = when (iapProduct.state) {
                    // UNKNOWN is sent as an empty string rather than being left out.
                    SimpleIapProduct.State.UNKNOWN -> ""
                    SimpleIapProduct.State.PURCHASED -> "purchased"
                    SimpleIapProduct.State.PURCHASING -> "purchasing"
                    SimpleIapProduct.State.PURCHASE_ERROR -> "purchaseError"
                }
                iapProductJson.put("state", state)
                productsJsonArray.put(iapProductJson)
            }
            products.put("subscription_products", productsJsonArray)

            return products
        }

        private fun userJson(userProfile: UserProfile): JSONObject? {
            // Returning null makes the later put drop the user key, so unauthenticated users have
            // no user entry in the context.
            if (!userProfile.isAuthenticated) {
                return null
            }
            return JSONObject().also {
                // The user name fills both username and display_name. With no name, the object is
                // sent empty.
                userProfile.getUserName()?.let { userName ->
                    it.put("username", userName)
                    it.put("display_name", userName)
                }
            }
        }

        @Suppress("LongParameterList")
        fun updateContext(
            mraidWebViewWrapper: MraidWebViewWrapper,
            freeArticlesLeft: Int,
            subscriptionProducts: List<SimpleIapProduct>,
            accessInformationProvider: () -> String?,
            userProfile: UserProfile,
            restoring: Boolean,
            iapContext: PaywallIapContext?,
        ) {
            val paywallJsContext = JSONObject()
            val paywallContext = JSONObject()

            paywallContext.put("free_articles_left", freeArticlesLeft)
            paywallJsContext.put("paywall", paywallContext)
            paywallJsContext.put("iap_products", iapProductsJson(subscriptionProducts, iapContext))
            paywallJsContext.put("user", userJson(userProfile))
            // A null access string removes the news_access key instead of storing a null value.
            paywallJsContext.put("news_access", accessInformationProvider())
            paywallJsContext.put("client_updates_iap_price", true)
            // The restore_state key is present only while restoring and is omitted otherwise.
            if (restoring) {
                paywallJsContext.put("restore_state", "restoring")
            }

            passContextToWebView(mraidWebViewWrapper, paywallJsContext)
        }

        private fun passContextToWebView(
            mraidWebViewWrapper: MraidWebViewWrapper,
            paywallJsContext: JSONObject
        ) {
            // JSONObject's string form is a valid JavaScript object literal, so it is spliced
            // straight into the call.
            val script = "richie.paywall.setContext($paywallJsContext);"
            mraidWebViewWrapper.evaluateJavascript(script)
        }
    }
}
