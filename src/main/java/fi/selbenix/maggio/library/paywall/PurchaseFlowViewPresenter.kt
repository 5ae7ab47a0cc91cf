/*
 * Shows the paywall's HTML screens in a WebView added to a container view, and moves the user
 * through sign-in, purchase and restore. presentView builds a wrapper through webView(), whose
 * listener routes URLs from the page either to the host Listener or to another screen load;
 * loadHtmlFile serves each screen through a localhost base URL or as a file URL. Calls from the
 * page set the state field and register with the multi-entitlements provider, and access updates
 * then refresh the page context through updateHtmlContext. A restore that gains full access calls
 * dispose, which removes the view and unregisters from every provider.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor

/**
 * The purpose of this class is to merge two jobs: it loads the WebViews and handles
 * logic of going through the whole purchase flow
 */
class PurchaseFlowViewPresenter(
    private val httpServerPort: Int? = null,
    private val htmlProvider: AssetPackHtmlProvider,
    private val initialHtml: File,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformationProvider: () -> String,
    val initialContext: String = "",
) : PaywallJavascriptInterface.Listener, IssueAccessInformationProvider.Listener, PaywallIapContext.PurchaseErrorListener {
    /**
     * Context for one screen load. loadHtmlFile stores it in InjectionContextProvider under its
     * uuid, and contentInterceptedByClient replaces additionalContext with each callback's params,
     * so later loads that use the same object carry those params.
     */
    class InjectionContext(val catalogEntry: CatalogEntry? = null, var additionalContext: Map<String, String> = mapOf()) {
        /**
         * Fixed for the object's lifetime, so each screen loaded with the same object gets the
         * same injectionContext path segment.
         */
        val uuid: UUID = UUID.randomUUID()
        /**
         * Rebuilt on every read, so it always reflects the current additionalContext. With no
         * catalogEntry and an empty additionalContext the map is empty, and loadHtmlFile then
         * leaves out the injectionContext path segment.
         */
        val context: Map<String, @JvmSuppressWildcards Any> get() {
            val result = mutableMapOf<String, Any>()
            catalogEntry?.let { entry ->
                val issue = mutableMapOf<String, Any?>()
                // IssueName, ProductTag, ProductName and IssueGuid are always put in, while
                // Product and Organization are added only when they are non-null.
                issue["IssueName"] = entry.name
                issue["ProductTag"] = entry.productTag
                issue["ProductName"] = entry.productName
                entry.product?.let { issue["Product"] = it }
                issue["IssueGuid"] = entry.guid
                entry.organizationTag?.let { issue["Organization"] = it }
                result["issue"] = issue
            }
            // Added after the issue map, so a key "issue" in additionalContext replaces that map.
            result.putAll(additionalContext)
            return result
        }
    }

    /**
     * Decides what an access update does: only WAITING_FOR_SIGN_IN, PURCHASING and RESTORING
     * react, and onWebViewLoaded pushes context only in UNKNOWN.
     */
    enum class State {
        UNKNOWN,
        WAITING_FOR_SIGN_IN,
        PURCHASING,
        RESTORING
    }

    private val context: Context = containerView.context
    private val logOutInteractor: LogOutInteractor = LogOutInteractor(context)
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val entitlementsWorkerEntitlementsProvider: EntitlementsWorkerEntitlementsProvider? = EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()
    private val multiEntitlementsProvider: MultiEntitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()
    private val userTokenGateway: UserTokenGateway = UserTokenGateway
    /**
     * Null unless the holder is configured; iapProducts() then returns an empty list.
     */
    private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? = if (IapVerifyEntitlementsProviderHolder.isConfigured) IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider else null
    private val webViewHttpEventProcessor: WebViewHttpEventProcessor = WebViewHttpEventProcessor()
    /**
     * Construction throws when no profile can be created.
     */
    private val userProfile: UserProfile = UserProfile.newInstance(containerView.context) ?: throw Exception("no userprofile")
    private val nativeRequestQueue: IUrlDownloadQueue = NativeRequestQueueProvider.nativeRequestQueue
    private val screenTracker: ScreenTracker = ScreenTrackerHolder.screenTracker
    private val distEntitlementsProvider: DistEntitlementsProvider? = DistEntitlementsProviderHolder.distEntitlementsProvider

    /**
     * The wrapper currently shown. It is null before presentView and after dispose, and
     * updateHtmlContext does nothing while it is null.
     */
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    /**
     * The merged product list saved by subscriptionProductsWithModifiedProduct before a state
     * override is applied. iapProducts() reads it back for products that are not purchased.
     */
    private var iapProducts: List<SimpleIapProduct>? = null
    private var fsExecutor: Executor = ExecutorPool.fsExecutor
    private var uiExecutor: Executor = ExecutorPool.uiExecutor
    var listener: Listener? = null

    private var state: State = State.UNKNOWN

    init {
        iapContext?.onUpdateIapProductsCallback = { updateHtmlContext() }
        distEntitlementsProvider?.addAccessInformationUpdatesListener(this)
    }

    /**
     * Takes the provider's products. For any product that is not PURCHASED and has a saved entry
     * with the same id, the saved entry is used instead. For example, a provider list of a
     * (PURCHASED) and b (not purchased), with b saved, gives the provider's a and the saved b.
     */
    private fun iapProducts(): List<SimpleIapProduct> {
        return iapVerifyEntitlementsProvider?.getAllProducts()?.map { product ->
            if (product.state != SimpleIapProduct.State.PURCHASED) {
                val webViewProduct = iapProducts?.find { p: SimpleIapProduct -> p.id == product.id }
                if (webViewProduct != null) {
                    return@map webViewProduct
                }
            }
            product
        } ?: emptyList()
    }

    interface Listener {
        fun onCloseButtonClicked()
        fun onRegisterClicked()
        fun onSignInClicked()
        fun onRestorePurchases()
        fun onStartPurchase(productIdentifier: String)
        fun onCloseViewRequest()
        fun onResetMeterClicked()
    }

    /**
     * Does nothing for a null file. The JavaScript interface is added before loading because
     * Android exposes such an object only to pages loaded after it is added.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(wrapper: MraidWebViewWrapper?, file: File?, articleId: UUID?, context: InjectionContext?) {
        if (file == null) {
            return
        }

        wrapper?.let {
            it.webView?.addJavascriptInterface(
                PaywallJavascriptInterface(this),
                "RichieAndroidPaywallJSI"
            )
        }

        httpServerPort?.let { port ->
            var contextUUID = ""

            context?.let {
                if (it.context.isNotEmpty()) {
                    InjectionContextProvider.contexts.put(it.uuid.toString(), it)
                    contextUUID = "injectionContext-${it.uuid}/"
                }
            }

            val baseUrl = articleId?.let {
                "http://localhost:$port/$articleId/${contextUUID}app-assets/"
            } ?: "http://localhost:$port/global/${contextUUID}app-assets/"

            // The file is read on the file-system executor and loaded on the UI executor. A file
            // that cannot be read is loaded as an empty string.
            fsExecutor.execute {
                val data = Helpers.loadStringFromDisk(file) ?: ""
                uiExecutor.execute { wrapper?.webView?.loadDataWithBaseURL(baseUrl, data, "text/html; charset=UTF-8", "UTF-8", "") }
            }
        } ?: run {
            // With no server port the page is opened directly as a file URL, and no injection
            // context is registered.
            wrapper?.webView?.loadUrl(file.toFileUrl())
        }
    }

    /**
     * The three screen loaders replace the page in the current wrapper and do nothing to the view
     * when no wrapper exists.
     */
    internal fun loadRegisterScreen(articleId: UUID?, context: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, htmlProvider.registerFile, articleId, context)
    }

    internal fun loadSignInScreen(articleId: UUID?, context: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, htmlProvider.signInScreenFile, articleId, context)
    }

    internal fun loadSubscribeScreen(articleId: UUID?, context: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, htmlProvider.paywallScreenFile, articleId, context)
    }

    /**
     * Saves the merged list, then returns a copy in which the product with the given id is a new
     * SimpleIapProduct with the given state. For [a, b] with b and PURCHASING the result is [a,
     * SimpleIapProduct(b, PURCHASING)]. An unknown id leaves the list unchanged, and the saved
     * list never holds the overridden state.
     */
    private fun subscriptionProductsWithModifiedProduct(
        productIdentifier: String,
        state: SimpleIapProduct.State
    ): List<SimpleIapProduct> {
        val products = iapProducts()
        iapProducts = products
        return products.map { product ->
            if (product.id == productIdentifier) {
                SimpleIapProduct(productIdentifier, state)
            } else product
        }
    }

    /**
     * The default arguments are evaluated on each call. Without a paywall, the number of remaining
     * free articles is sent as 0.
     */
    private fun updateHtmlContext(webViewProducts: List<SimpleIapProduct> = iapProducts(), isRestore: Boolean = false) {
        mraidWebViewWrapper?.let {
            PaywallHtmlContext.updateContext(it, paywall?.numberOfRemainingFreeArticles ?: 0,
                    webViewProducts, accessInformationProvider, userProfile, isRestore, iapContext)
        }
    }

    /**
     * Builds a new wrapper for each call. Its listener captures article and context, so later
     * screen loads from this page reuse the same article id and injection context.
     */
    private fun webView(file: File?, article: NewsArticle?, context: InjectionContext?): MraidWebViewWrapper {
        val mraidWebViewWrapper = MraidWebViewWrapper(this.context, globalKeyValueStore, nativeRequestQueue)
        mraidWebViewWrapper.webView.let {
            it.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            )
            val settings = it.settings
            settings.domStorageEnabled = true
        }
        mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onWebViewLoaded(success: Boolean) {
                // Runs whether or not loading succeeded. During sign-in, purchase or restore the
                // page is not refreshed here; the access-update callbacks refresh it instead.
                when (state) {
                    State.UNKNOWN -> updateHtmlContext()
                    else -> {
                    }
                }
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {

            }

            override fun onClose() {

            }

            override fun onSetSwipingEnabled(swippingEnabled: Boolean) {

            }

            override fun onHideCustomView() {

            }

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {

            }

            override fun onLinkClicked(url: String?) {

            }

            override fun shouldInterceptRequest(
                view: WebView,
                url: String,
            ): WebResourceResponse? {
                // Null lets the WebView load the request itself.
                return null
            }

            override fun onSetConsent(consentJson: String) {

            }

            override fun onProgressChanged(
                view: WebView,
                newProgress: Int,
            ) {
            }

            override fun onPageCommitVisible(view: WebView, url: String) {

            }

            override fun onConsoleMessage(message: String?) {
            }

            // The sign-in screen replaces the current page in this same wrapper.
            override fun onOpenSignIn() {
                loadSignInScreen(article?.uuid(), context)
            }

            override fun onEventReceived(name: String?, data: String?) {
                // Events are tagged with the article this view was built for, which may be null.
                webViewHttpEventProcessor.processEvent(name, data, article)
            }

            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                return false
            }

            // Returning true tells the wrapper the URL was handled here; false leaves it to the
            // wrapper. Params are copied into the context before the branch is chosen, even for
            // URLs that match no callback.
            override fun contentInterceptedByClient(url: String): Boolean {
                val callback = PurchaseFlowWebViewCallbacks.onCallback(url)
                context?.let { it.additionalContext = callback.params }

                when {
                    // Returning to the front page is reported to the host as a close-button click.
                    callback is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> {
                        listener?.onCloseButtonClicked()
                    }
                    callback is PurchaseFlowWebViewCallbacks.Callback.CloseView -> {
                        listener?.onCloseViewRequest()
                    }
                    callback is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> {
                        listener?.onResetMeterClicked()
                    }
                    // The host is told first, then the sign-in screen loads in place; Register
                    // below works the same way.
                    callback is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                        listener?.onSignInClicked()
                        loadSignInScreen(article?.uuid(), context)
                    }
                    callback is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                        listener?.onRegisterClicked()
                        loadRegisterScreen(article?.uuid(), context)
                    }
                    // Subscribe only swaps the screen and sends no host callback.
                    callback is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                        loadSubscribeScreen(article?.uuid(), context)
                    }
                    // Other localhost URLs are loaded into this same WebView. A string that URL()
                    // cannot parse is left to the wrapper.
                    runCatching { URL(url).host }.getOrNull() == "localhost" -> mraidWebViewWrapper.webView.loadUrl(url)
                    else -> {
                        return false
                    }
                }
                return true
            }
        })

        loadHtmlFile(mraidWebViewWrapper, file, article?.uuid(), context)

        return mraidWebViewWrapper
    }

    /**
     * Unregisters from all four providers, including ones never registered with this presenter,
     * then records the closed screen. The view is removed from the container before the wrapper is
     * disposed.
     */
    fun dispose(removeView: Boolean) {
        if (removeView) {
            containerView.removeView(mraidWebViewWrapper?.webView)
        }
        mraidWebViewWrapper?.let { it.dispose() }
        mraidWebViewWrapper = null
        multiEntitlementsProvider.removeAccessInformationUpdatesListener(this)
        distEntitlementsProvider?.removeAccessInformationUpdatesListener(this)
        entitlementsWorkerEntitlementsProvider?.removeAccessInformationUpdatesListener(this)
        iapVerifyEntitlementsProvider?.removeAccessInformationUpdatesListener(this)
        screenTracker.currentScreenChanged("PurchaseFlowClosed")
    }

    /**
     * Returns early only when the current wrapper's view is already in the container. Otherwise a
     * new wrapper is built and replaces the field.
     */
    fun presentView(article: NewsArticle? = null, injectionContext: InjectionContext? = null) {
        mraidWebViewWrapper?.webView?.let {
            if (containerView.indexOfChild(it) != -1) {
                return
            }
        }

        screenTracker.currentScreenChanged("PurchaseFlowDisplayed")
        // dispose removes this listener, so a presenter shown again after a close adds it back.
        distEntitlementsProvider?.addAccessInformationUpdatesListener(this)
        mraidWebViewWrapper = webView(initialHtml, article, injectionContext)
        mraidWebViewWrapper?.webView?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // A transparent background lets the container show through areas the page does not paint.
        mraidWebViewWrapper?.webView?.setBackgroundColor(Color.TRANSPARENT)
        containerView.addView(mraidWebViewWrapper?.webView)
    }

    /**
     * Runs for every provider this presenter listens to. While restoring, the reporting provider
     * is unregistered first and the page refreshed; if that provider then reports access to
     * everything, the whole view is closed. The state stays RESTORING after this.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        when (state) {
            State.WAITING_FOR_SIGN_IN -> updateHtmlContext()
            State.PURCHASING -> updateHtmlContext()
            State.RESTORING -> {
                issueAccessInformationProvider.removeAccessInformationUpdatesListener(this)
                updateHtmlContext()
                val access = issueAccessInformationProvider.accessToEverything()
                if (access == IssueAccess.HAS_ACCESS) {
                    dispose(true)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Resetting to UNKNOWN makes later access updates be ignored until the user starts another
     * sign-in, purchase or restore.
     */
    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        state = State.UNKNOWN
        updateHtmlContext()
    }

    /**
     * Marks the failed product as PURCHASE_ERROR in the list sent to the page; other products keep
     * their merged state.
     */
    override fun onPurchaseError(productIdentifier: String) {
        updateHtmlContext(
                subscriptionProductsWithModifiedProduct(
                        productIdentifier,
                        SimpleIapProduct.State.PURCHASE_ERROR
                )
        )
    }

    override fun onRestorePurchases() {
        // The state is set before registering, so any update that arrives is handled as a restore.
        state = State.RESTORING
        multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        updateHtmlContext(isRestore = true)
        listener?.onRestorePurchases()
    }

    override fun onStartPurchase(productIdentifier: String) {
        state = State.PURCHASING
        multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        // The host starts the purchase before the page is refreshed to show the product as
        // PURCHASING.
        listener?.onStartPurchase(productIdentifier)
        updateHtmlContext(
                subscriptionProductsWithModifiedProduct(
                        productIdentifier,
                        SimpleIapProduct.State.PURCHASING
                )
        )
    }

    override fun onSignIn(email: String, userId: String, userToken: String) {
        // The new session is set up only in the log-out completion, so the old session is cleared
        // first. The token is stored before the entitlements worker is told about the sign-in.
        logOutInteractor.logOut {
            state = State.WAITING_FOR_SIGN_IN
            userTokenGateway.setToken(userToken)
            userProfile.userName = email
            userProfile.externalUserId = userId
            multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
            entitlementsWorkerEntitlementsProvider?.userSignIn()
            LibraryAnalytics.setSignedIn(true)
        }
    }
}
