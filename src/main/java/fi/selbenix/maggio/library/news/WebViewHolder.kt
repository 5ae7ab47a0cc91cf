/*
 * Keeps a web view with its container, ad wrapper, progress bar and current article, together with
 * mutable load state, and acts as a login-state listener.
 */
package fi.selbenix.maggio.library.news

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.login.LoginStateProvider

class WebViewHolder(internal val webView: WebView,
                    internal val containerView: ViewGroup,
                    internal val mraidWebViewWrapper: MraidWebViewWrapper,
                    internal val progressBar: ProgressBar,
                    internal var article: NewsArticle): LoginStateProvider.Listener {
    internal var baseUrl:String? = null
    internal var initialUrlLoaded = false

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        // Any login status change reloads the page, so its content is fetched again under the new
        // state.
        webView.reload()
    }
}
