/*
 * Turns a callback URL from the paywall web flow into a typed Callback. Only the maggio-callback
 * scheme is recognised. The path then picks the subclass, and the URL's query parameters travel
 * with it as a string map. Any other scheme, or an unmatched path, yields Unknown with an empty
 * map.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

/**
 * A callback from the paywall web flow (e.g. user clicked a button to trigger an Android
 * system action like opening a Google Play purchase dialog for IAP). Use [onCallback] to get the details of the callback.
 */
class PurchaseFlowWebViewCallbacks private constructor() {

    /**
     * Because the class is sealed, a when expression over it must cover all eight subclasses.
     */
    sealed class Callback(val params: Map<String, String>) {
        class SignIn(params: Map<String, String>) : Callback(params)
        class Register(params: Map<String, String>) : Callback(params)
        class AskPermission(params: Map<String, String>) : Callback(params)
        class Subscribe(params: Map<String, String>) : Callback(params)
        class ResetMeter(params: Map<String, String>) : Callback(params)
        class CloseView(params: Map<String, String>) : Callback(params)
        class ReturnToFrontPage(params: Map<String, String>) : Callback(params)
        class Unknown : Callback(emptyMap())
    }

    companion object {
        fun onCallback(callback: String): Callback {
            val uri = Uri.parse(callback)
            val scheme = uri.scheme
            val path = uri.path
            val queryParameters = uri.getQueryParameters()

            // The scheme is checked before the path, so a URL with a matching path under another
            // scheme, or with no scheme at all, still gives Unknown.
            if (scheme != "maggio-callback") {
                return Callback.Unknown()
            }

            return when (path) {
                "/sign-in" -> Callback.SignIn(queryParameters)
                "/register" -> Callback.Register(queryParameters)
                "/ask-permission" -> Callback.AskPermission(queryParameters)
                "/iap-subscribe" -> Callback.Subscribe(queryParameters)
                "/reset-meter" -> Callback.ResetMeter(queryParameters)
                "/skip-screen" -> Callback.CloseView(queryParameters)
                "/return-to-frontpage" -> Callback.ReturnToFrontPage(queryParameters)
                else -> Callback.Unknown()
            }
        }
    }

}

/**
 * getQueryParameter returns only the first value of a repeated parameter. Entries whose value
 * comes back null are dropped before the non-null cast, so the map holds only strings.
 */
fun Uri.getQueryParameters(): Map<String, String> =
    queryParameterNames
        .associateWith { getQueryParameter(it) }
        .filterValues { it != null }
        .mapValues { it.value!! }
