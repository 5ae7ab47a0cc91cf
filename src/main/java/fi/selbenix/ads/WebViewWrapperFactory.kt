/*
 * Builds a WebViewWrapper for a context and base URL, optionally gives its view a transparent
 * background, and applies a shared custom user agent when one is set.
 */
package fi.selbenix.ads

import android.content.Context
import android.graphics.Color

object WebViewWrapperFactory {
    @JvmOverloads
    fun webViewWrapper(context: Context, baseURL: String?, transparentWebViewBackground: Boolean = false): WebViewWrapper {
        val wrapper = WebViewWrapper(context, baseURL)
        if (transparentWebViewBackground) {
            wrapper.view.setBackgroundColor(Color.TRANSPARENT)
        }
        val customUserAgent = CustomWebViewUserAgentHolder.INSTANCE.customWebViewUserAgent()
        // A null value from the holder leaves the view's existing user agent string unchanged.
        customUserAgent?.let {
            wrapper.view.settings.userAgentString = it
        }
        return wrapper
    }
}
