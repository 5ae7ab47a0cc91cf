package fi.selbenix.ads

import android.content.Context

object WebViewWrapperFactory {
    @JvmOverloads
    fun webViewWrapper(context: Context, baseURL: String?, transparentBackground: Boolean = false): WebViewWrapper {
        val wrapper = WebViewWrapper(context, baseURL, transparentBackground)
        val customUserAgent = CustomWebViewUserAgentHolder.customWebViewUserAgent()
        customUserAgent?.let {
            wrapper.view.settings.userAgentString = it
        }
        return wrapper
    }
}
