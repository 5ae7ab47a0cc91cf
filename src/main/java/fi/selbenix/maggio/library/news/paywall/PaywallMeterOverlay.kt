/*
 * Drives the paywall presentation for an article web view inside a container.
 * adjustViewsForPaywall asks the PaywallInfoProvider for the article's paywall model, then sets
 * the article view's top margin and adds, reloads or removes a transparent full-size
 * MraidWebViewWrapper overlay. The viewModels map is the shared state: it records which model and
 * article each overlay last loaded, lets repeated calls skip reloading, and lets overlay callbacks
 * find the article for events and metered-access requests. Purchase-flow URLs from the overlay are
 * routed to the Listener or the provider.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout

import fi.joroistenlehti.R
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.util.UIUtils

import java.io.File
import java.util.concurrent.Executor

/**
 * Adjusts the article web view for the paywall meter strip and shows paywall or meter
 * overlays on top of it.
 *
 * Deals with two views:
 * 1. Article web view - its top margin is adjusted for the meter strip
 * 2. Paywall overlay - overlay web view presenting metering/subscribing information
 */
class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformationProvider: () -> String?,
) : PaywallJavascriptInterface.Listener {

    /**
     * When set, overlay HTML is read from disk and loaded with a localhost base URL on this
     * server's port, so relative links resolve under the article's app-assets path. When null, the
     * file is loaded by its file URI.
     */
    var httpServer: NewsArticleHttpServer? = null
    private var fsExecutor: Executor
    private var uiExecutor: Executor

    /**
     * Maps each overlay wrapper to the model and article it last loaded; entries are added in
     * setOverlayWithFile and removed in removeOverlay.
     */
    private val viewModels: MutableMap<MraidWebViewWrapper, Pair<ViewModel, NewsArticle>>

    private val webViewHttpEventProcessor: WebViewHttpEventProcessor
    private val nativeRequestQueue: IUrlDownloadQueue
    private val userProfile: UserProfile
    private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider?

    init {
        // Construction fails with an exception when no user profile can be created.
        val profile = UserProfile.newInstance(context)
        if (profile != null) {
            userProfile = profile
        } else {
            throw Exception("no userprofile")
        }
        viewModels = mutableMapOf()
        webViewHttpEventProcessor = WebViewHttpEventProcessor()
        nativeRequestQueue = NativeRequestQueueProvider.nativeRequestQueue
        fsExecutor = ExecutorPool.fsExecutor
        uiExecutor = ExecutorPool.uiExecutor
        // Stays null when the holder is unconfigured, and the overlay context then gets an empty
        // product list.
        iapVerifyEntitlementsProvider = if (IapVerifyEntitlementsProviderHolder.isConfigured) {
            IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider
        } else {
            null
        }
    }

    /**
     * Adjusts [webView] margin and the overlay in [containerView].
     * [applyMargin] Sets whether to apply margin or not
     */
    fun adjustViewsForPaywall(containerView: ViewGroup, webView: WebView, article: NewsArticle, applyMargin: Boolean = true) {
        // Only the two overlay states show an overlay, and every state except NONE adds the strip
        // margin. With applyMargin false the margin is left untouched while the overlay is still
        // updated.
        val viewModel = paywallInfoProvider.paywallViewModel(article)
        when (viewModel.state) {
            ViewModel.State.PAYWALL -> {
                if (applyMargin) {
                    addMarginForMeterStrip(webView)
                }
                removeOverlay(containerView)
            }
            ViewModel.State.PAYWALL_OVERLAY -> {
                if (applyMargin) {
                    addMarginForMeterStrip(webView)
                }
                setOverlayWithFile(viewModel.paywallOverlayFile, article, viewModel, containerView)
            }
            ViewModel.State.METER_OVERLAY -> {
                if (applyMargin) {
                    addMarginForMeterStrip(webView)
                }
                setOverlayWithFile(viewModel.meterOverlayFile, article, viewModel, containerView)
            }
            ViewModel.State.METER_STRIP -> {
                if (applyMargin) {
                    addMarginForMeterStrip(webView)
                }
                removeOverlay(containerView)
            }
            ViewModel.State.NONE -> {
                if (applyMargin) {
                    resetMarginForMeterStrip(webView)
                }
                removeOverlay(containerView)
            }
        }
    }

    /**
     * Adds margin for meter strip. [webView] is moved from top as much as [R.dimen.m_paywall_meter_strip_height]
     */
    private fun addMarginForMeterStrip(webView: WebView) {
        // The cast throws unless the web view sits in a FrameLayout. The top margin is action bar
        // height plus strip height, e.g. 56 px plus 40 px gives 96.
        val layoutParams = webView.layoutParams as FrameLayout.LayoutParams
        val marginTop = context.resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height)
        layoutParams.topMargin = UIUtils.actionBarHeight(context) + marginTop
        webView.layoutParams = layoutParams
    }

    /**
     * Resets margin from [webView]
     */
    private fun resetMarginForMeterStrip(webView: WebView) {
        val layoutParams = webView.layoutParams as FrameLayout.LayoutParams
        // Keeps only the action bar offset, undoing the strip part added in
        // addMarginForMeterStrip.
        layoutParams.topMargin = UIUtils.actionBarHeight(context)
        webView.layoutParams = layoutParams
    }

    /**
     * Removes [MraidWebViewWrapper.webView] from [container]
     */
    private fun removeOverlay(container: ViewGroup) {
        // Does nothing when no child carries a wrapper tag. Dropping the map entry makes the
        // wrapper's event and permission callbacks return early if they still fire.
        val existingWrapper = existingOverlay(container)
        existingWrapper?.let {
            container.removeView(it.webView)
            viewModels.remove(existingWrapper)
            existingWrapper.dispose()
        }
    }

    /**
     * Scans children in order and returns the first whose tag is a wrapper; an empty container
     * yields null.
     */
    private fun existingOverlay(container: ViewGroup): MraidWebViewWrapper? {
        (0..(container.childCount - 1)).forEach { pos ->
            val wrapper = container.getChildAt(pos).tag
            if (wrapper is MraidWebViewWrapper) {
                return wrapper
            }
        }
        return null
    }

    /**
     * Sets up [container] with an overlay web view showing [paywallFile].
     *
     * @param article currently visible article
     * @param model paywall view model of the article
     * @param container container as [ViewGroup] where [paywallFile] [MraidWebViewWrapper.webView] is added
     */
    private fun setOverlayWithFile(paywallFile: File?,
                                   article: NewsArticle,
                                   model: ViewModel,
                                   container: ViewGroup)
    {
        // A missing file leaves any existing overlay in place rather than removing it.
        if (paywallFile == null) return
        // A new wrapper is created only when no tagged child exists yet.
        val wrapper = existingOverlay(container) ?: addPaywallWebView(container)
        val currentModel = viewModels[wrapper]?.first
        val currentArticle = viewModels[wrapper]?.second
        // The reload is skipped only if both the article uuid and the model, compared by equality,
        // match what this wrapper last loaded. Any other model for the same article reloads the
        // overlay.
        if (article.uuid() == currentArticle?.uuid() && currentModel == model) {
            // no need to load again
            return
        }
        viewModels[wrapper] = Pair(model, article)
        // Runs on every reload of the same wrapper, re-adding the JS interface and replacing the
        // listener so its callbacks capture the newest model.
        configureWrapperForArticle(model, wrapper)
        httpServer?.let { httpServer ->
            val baseUrl = "http://localhost:${httpServer.getListeningPort()}/${article.uuid()}/app-assets/"
            // The file is read on the filesystem executor and the load is posted to the UI
            // executor, since WebView calls belong on the UI thread. An unreadable file loads as
            // empty HTML.
            fsExecutor.execute {
                val paywallTextContent = Helpers.loadStringFromDisk(paywallFile) ?: ""
                uiExecutor.execute {
                    wrapper.webView.loadDataWithBaseURL(baseUrl, paywallTextContent, "text/html; charset=UTF-8", "UTF-8", "")
                }
            }
        } ?: run {
            val uri = Uri.fromFile(paywallFile)
            wrapper.webView.loadUrl(uri.toString())
        }
    }

    /**
     * Creates new Mraid wrapper web view, sets layout params to it and adds to container.
     * Also sets tag to webview so we can later realize if this particular webview belongs to the paywall
     * (and we can remove it in [removeOverlay])
     */
    private fun addPaywallWebView(container: ViewGroup): MraidWebViewWrapper {
        val webViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val webView = webViewWrapper.webView
        // Both -1 values are MATCH_PARENT, so the overlay covers the whole container, and the
        // transparent background leaves the article visible wherever the page draws nothing.
        val layoutParams = FrameLayout.LayoutParams(-1, -1)
        webView.layoutParams = layoutParams
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.tag = webViewWrapper
        container.addView(webView)
        return webViewWrapper
    }

    /**
     * Configures [wrapper] for [viewModel], registers listener to [wrapper] and via listener listens
     * events coming from [wrapper]'s web view
     */
    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(viewModel: ViewModel, wrapper: MraidWebViewWrapper) {
        // Gives page scripts a PaywallJavascriptInterface that reports back to this object.
        wrapper.webView.addJavascriptInterface(PaywallJavascriptInterface(this), "RichieAndroidPaywallJSI")
        wrapper.setListener(object: MraidWebViewWrapper.Listener {
            override fun onWebViewLoaded(success: Boolean) {
                // Pushes the free-story count, products, access information, user profile and
                // purchase context into the page after each load, whether or not it succeeded.
                PaywallHtmlContext.updateContext(
                    wrapper,
                    viewModel.freeStoriesLeft,
                    iapVerifyEntitlementsProvider?.getAllProducts() ?: emptyList(),
                    accessInformationProvider,
                    userProfile,
                    false,
                    iapContext,
                )
            }
            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}
            override fun contentInterceptedByClient(url: String): Boolean {
                // Every intercepted URL returns true, including URLs that match no purchase-flow
                // callback. Permission requests go to the provider; sign-in, subscribe and
                // register go to the listener with the callback's params.
                when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    is PurchaseFlowWebViewCallbacks.Callback.AskPermission -> {
                        handlePaywallPermissionClick(wrapper)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                        listener.onPaywallMeterSignIn(callback.params)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                        listener.onPaywallMeterSubscribe(callback.params)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                        listener.onPaywallMeterRegister(callback.params)
                    }
                    else -> {}
                }
                return true
            }
            override fun onEventReceived(eventName: String?, data: String?) {
                // Events from a wrapper no longer in the map are dropped; all others are processed
                // against the article that wrapper last loaded.
                val article = viewModels[wrapper]?.second ?: return
                webViewHttpEventProcessor.processEvent(eventName, data, article)
            }
            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean = false
            override fun onClose() {}
            override fun onLinkClicked(url: String?) {}
            override fun onOpenSignIn() {
                // A native sign-in request carries no parameters, so the listener gets an empty
                // map.
                listener.onPaywallMeterSignIn(emptyMap())
            }
            override fun onSetSwipingEnabled(enabled: Boolean) {}
            override fun onPageCommitVisible(view: WebView, url: String) {}
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null
            override fun onProgressChanged(view: WebView, newProgress: Int) {}
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {}
            override fun onHideCustomView() {}
            override fun onSetConsent(consentJson: String) {}
            override fun onConsoleMessage(message: String?) {}
        })
    }

    private fun handlePaywallPermissionClick(wrapper: MraidWebViewWrapper) {
        // Requests metered access for the article this overlay shows, and does nothing if the
        // wrapper has already been removed.
        val article = viewModels[wrapper]?.second ?: return
        paywallInfoProvider.requestMeteredAccessToArticle(article)
    }

    /**
     * Implemented by the host to start sign-in, subscription or registration, with params taken
     * from the purchase-flow callback.
     */
    interface Listener {
        fun onPaywallMeterSubscribe(params: Map<String, String>)
        fun onPaywallMeterSignIn(params: Map<String, String>)
        fun onPaywallMeterRegister(params: Map<String, String>)
    }

    override fun onRestorePurchases() {
    }

    override fun onSignIn(email: String, userId: String, userToken: String) {
    }

    override fun onStartPurchase(productIdentifier: String) {
    }
}
