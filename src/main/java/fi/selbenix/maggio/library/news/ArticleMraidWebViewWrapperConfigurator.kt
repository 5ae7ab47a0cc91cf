/*
 * Connects an article's MraidWebViewWrapper to the app by installing one listener that turns web
 * view callbacks into progress-bar changes, pager WebViewListener calls and HTTP event processing.
 * Intercepted content is first offered to the photo gallery check and otherwise handled as a
 * clicked link. The progress bar appears only for on-demand articles and only until the page first
 * commits visible; commit, load and failure all hide it. The holder's initialUrlLoaded flag is
 * shared with whatever created the holder, and the first override check sets it.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor

internal fun configureArticleMraidWebViewWrapper(
    webViewHolder: WebViewHolder,
    article: NewsArticle,
    isArticleLoadedFromLink: Boolean,
    webViewListener: NewsPagerAdapter.WebViewListener,
    httpEventProcessor: WebViewHttpEventProcessor,
) {
    webViewHolder.mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {

        // Once set, this stays true for the listener's lifetime, so later progress callbacks never
        // show the bar again.
        var onPageCommittedVisible = false

        override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
            // For an article opened from a link, only the first override request is skipped: it
            // sets initialUrlLoaded, so every later call returns false.
            val skipOverrideRequest =
                isArticleLoadedFromLink && !webViewHolder.initialUrlLoaded

            if (skipOverrideRequest) {
                webViewHolder.initialUrlLoaded = true
                return true
            }
            return false
        }

        override fun contentInterceptedByClient(url: String): Boolean {
            // Strip the base URL from URLs that start with it
            val baseUrl: String? = webViewHolder.baseUrl
            // Example: with base "B" and url "Bgallery/1", finalUrl is "gallery/1"; a null base or
            // a non-matching url leaves it unchanged.
            val finalUrl: String = if (baseUrl != null && url.startsWith(baseUrl)) {
                url.substring(baseUrl.length)
            } else {
                url
            }

            // Gallery matching uses the stripped url, but link handling receives the original full
            // url.
            if (!webViewListener.photoGalleryUrlIntercepted(finalUrl, article)) {
                onLinkClicked(url)
            }
            // Returns true in both branches, so every request reaching here counts as intercepted.
            return true
        }

        override fun shouldInterceptRequest(
            view: WebView,
            url: String
        ): WebResourceResponse? {
            return null
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            onPageCommittedVisible = true
        }

        override fun onProgressChanged(view: WebView, newProgressPercents: Int) {
            // Non on-demand articles never show the bar from progress updates.
            if (article.isOnDemandArticle() && !onPageCommittedVisible) {
                webViewHolder.progressBar.visibility = View.VISIBLE
            }
        }

        override fun onClose() {}

        override fun onConsoleMessage(message: String?) {}

        override fun onEventReceived(eventName: String?, result: String?) {
            httpEventProcessor.processEvent(eventName, result, article)
        }

        override fun onHideCustomView() {
            webViewListener.onHideCustomView()
        }

        override fun onLinkClicked(url: String?) {
            // A null url is dropped without notifying the listener.
            url?.let {
                webViewListener.onLinkClicked(it, article)
            }
        }

        override fun onOpenSignIn() {
            webViewListener.onOpenSignIn()
        }

        override fun onSetConsent(consentJson: String) {}

        override fun onSetSwipingEnabled(enabled: Boolean) {
            webViewListener.onSetSwipingEnabled(enabled)
        }

        override fun onShowCustomView(
            view: View,
            callback: WebChromeClient.CustomViewCallback
        ) {
            webViewListener.onShowCustomView(view, callback)
        }

        override fun onWebViewLoadFailed(
            statusCode: Int,
            errorDescription: String?,
            url: String?
        ) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }

        override fun onWebViewLoaded(usesArticleTemplate: Boolean) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }
    })
}
