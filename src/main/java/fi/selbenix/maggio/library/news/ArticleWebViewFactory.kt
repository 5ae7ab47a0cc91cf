/*
 * Builds one web view setup per article: an MraidWebViewWrapper whose web view fills a FrameLayout
 * container, with a centered progress bar that starts hidden. The views are returned together in a
 * WebViewHolder. The global key-value store and the native request queue are fetched once when the
 * factory is constructed, and every wrapper it creates shares them. The allowWebViewUserZoom
 * setting decides whether zoom is supported.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import fi.joroistenlehti.R
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.maggio.reader.Maggio

class ArticleWebViewFactory constructor(private val context: Context, private val allowWebViewUserZoom: Boolean) {
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val nativeRequestQueue: IUrlDownloadQueue = NativeRequestQueueProvider.nativeRequestQueue

    /**
     * The default top margin is the action bar height, so the web content starts below the bar.
     */
    fun createWebViewWrapper(article: NewsArticle): WebViewHolder {
        return createWebViewWrapper(article, UIUtils.actionBarHeight(context))
    }

    fun createWebViewWrapper(article: NewsArticle, topMargin: Int): WebViewHolder {
        val webViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val webView: WebView = webViewWrapper.webView

        webView.isVerticalScrollBarEnabled = false
        webView.settings.domStorageEnabled = true

        webView.settings.setSupportZoom(allowWebViewUserZoom)
        webView.settings.setBuiltInZoomControls(allowWebViewUserZoom)
        // On-screen zoom buttons stay hidden even when zoom is allowed, which leaves only gesture
        // zoom.
        webView.settings.displayZoomControls = false

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.topMargin = topMargin
        webView.layoutParams = layoutParams


        val container = FrameLayout(context)
        // The container is tagged with a resource id value, which code elsewhere can look up.
        container.tag = R.id.ArticleWebView_container
        container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        container.addView(webView)

        // The spinner is 40dp, converted to pixels; toInt below truncates any fractional pixel.
        val progressSize = Helpers.convertDpToPixels(context, 40.0f)

        val progressBar = ProgressBar(context)
        val progressLayoutParams = FrameLayout.LayoutParams(progressSize.toInt(), progressSize.toInt())
        progressLayoutParams.gravity = Gravity.CENTER
        progressBar.indeterminateDrawable.setTint(Color.LTGRAY)
        // It starts hidden; the listener installed by configureArticleMraidWebViewWrapper shows
        // and hides it.
        progressBar.visibility = View.INVISIBLE
        // It is added after the web view, so it is drawn on top of it.
        container.addView(progressBar, progressLayoutParams)

        return WebViewHolder(webView, container, webViewWrapper, progressBar, article)
    }
}
