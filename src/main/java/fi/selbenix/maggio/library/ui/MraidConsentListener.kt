/*
 * Receives MRAID web view callbacks for the privacy policy page, and reacts to only two of them. A
 * close request runs the callback given at construction. A consent message is parsed into an IAB
 * TC string, a US string and a list of keys, which are stored on the optional
 * PrivacyPolicyConsent. Every other callback is a no-op, or returns false or null.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

import org.json.JSONArray
import org.json.JSONObject

internal class MraidConsentListener(
    private val privacyPolicyConsent: PrivacyPolicyConsent?,
    private val onCloseCallback: () -> Unit
) : MraidWebViewWrapper.Listener {
    /**
     * JSON field names used by onSetConsent: the consent object sits under CONSENT_KEY, and the
     * other three keys are read inside that object.
     */
    val CONSENT_KEY = "consent"
    val IAB_KEY = "iabTcString"
    val US_KEY = "iabUsString"
    val KEYS_KEY = "keys"

    override fun onProgressChanged(view: WebView, progress: Int) = Unit

    override fun onEventReceived(event: String?, data: String?) = Unit
    override fun onLinkClicked(url: String?) = Unit
    override fun onPageCommitVisible(view: WebView, url: String) = Unit
    override fun onWebViewLoaded(loaded: Boolean) = Unit
    /**
     * The fragment passes a lambda that closes itself, so a close request from the page dismisses
     * the screen.
     */
    override fun onClose() {
        onCloseCallback()
    }

    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) =
        Unit

    override fun onOpenSignIn() = Unit
    /**
     * Given {"consent":{"iabTcString":"A","keys":["x","y"]}}, this calls setConsentData("A", "",
     * ["x","y"]). A message without a consent key is ignored. Malformed JSON, or a consent value
     * that is not an object, throws inside the try and is only logged, so nothing is stored.
     */
    override fun onSetConsent(consentJson: String) {
        try {
            val messageJSON = JSONObject(consentJson)
            if (messageJSON.has(CONSENT_KEY)) {
                val consentJSON = messageJSON.getJSONObject(CONSENT_KEY)
                val iabTcString = consentJSON.optString(IAB_KEY, "")
                val usTcString = consentJSON.optString(US_KEY, "")
                // A missing or non-array keys field becomes an empty list rather than an error.
                val keys = consentJSON.optJSONArray(KEYS_KEY) ?: JSONArray()
                val googlePartners = (0..<keys.length()).map { keys.getString(it) }.toList()
                // With a null privacyPolicyConsent the parsed values are discarded.
                privacyPolicyConsent?.setConsentData(iabTcString, usTcString, googlePartners)
            }
        } catch (e: Exception) {
            Log.error(e.toString())
        }
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) =
        Unit

    override fun onHideCustomView() = Unit
    override fun onConsoleMessage(message: String?) = Unit
    /**
     * Returning false and null here means this listener claims no URL and substitutes no response.
     */
    override fun contentInterceptedByClient(url: String): Boolean {
        return false
    }

    override fun shouldInterceptRequest(
        view: WebView,
        url: String
    ): WebResourceResponse? {
        return null
    }

    override fun onSetSwipingEnabled(isEnabled: Boolean) {
        return
    }

    override fun skipOverrideUrlLoading(webView: View, url: String) = false
}
