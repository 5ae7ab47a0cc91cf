/*
 * Forwards messages posted by the paywall page's JavaScript to a Listener. Each message is a JSON
 * envelope with a name and a payload, and each recognised name is dispatched to the listener on
 * the main thread.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fi.selbenix.common.Log

import org.json.JSONException
import org.json.JSONObject

internal class PaywallJavascriptInterface(
    private val listener: Listener
) {

    /**
     * WebView calls JavascriptInterface methods off the main thread, so every listener call is
     * posted through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    interface Listener {

        fun onSignIn(email: String, userId: String, userToken: String)

        fun onStartPurchase(productIdentifier: String)

        fun onRestorePurchases()
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val message = JSONObject(json)
            // get returns an untyped value, so an unknown name, or a non-string name, falls
            // through to the warning branch.
            val name = message.get("name")
            if (name == "did_sign_in") {
                val payloadJSON = message.getJSONObject("payload")
                val email = payloadJSON.getString("email")
                val userId = payloadJSON.getString("userID")
                val userToken = payloadJSON.getString("userToken")

                handler.post { listener.onSignIn(email, userId, userToken) }
            } else if (name == "purchase_iap") {
                val productIdentifier = message.getString("payload")

                handler.post { listener.onStartPurchase(productIdentifier) }
            } else if (name == "restore_purchases") {
                handler.post { listener.onRestorePurchases() }
            } else {
                Log.warn("Cannot handle JSON: $json")
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }
}
