package fi.selbenix.ads

import android.content.Context

object WebViewWrapperFactory {
    @JvmOverloads
    fun webViewWrapper(context: Context, baseURL: String?, transparentWebViewBackground: Boolean = false): WebViewWrapper {
        val wrapper = WebViewWrapper(context, baseURL, transparentWebViewBackground)
        // Overrides the WebView's default user agent only when a custom one is set.
        val customUserAgent = CustomWebViewUserAgentHolder.INSTANCE.customWebViewUserAgent()
        customUserAgent?.let {
            wrapper.view.settings.userAgentString = it
        }
        return wrapper
    }
}
