/*
 * Supplies a Swiper with article pages, where each page is a web view holder. A holder is reused
 * from the recycle list when one is free, and it loads in one of three ways: a localhost URL for
 * on-demand articles, an external URL, or HTML shown after the article's assets download.
 * setArticlesProvider fills the article list; before that the page count is zero. webViewHolders
 * holds the pages currently shown, and every posted load checks it so a page removed in the
 * meantime is not loaded. Holders are registered as login-state listeners on creation and
 * unregistered on removal or invalidate, and the optional paywall overlay adjusts each shown page.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.View
import android.webkit.WebChromeClient
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.swiper.Swiper

/**
 * Adapter for news articles
 */
class NewsPagerAdapter(
    private val context: Context,
    private val webViewListener: WebViewListener,
    private val dataSetListener: DataSetListener,
    private val iapContext: PaywallIapContext,
    useAppCacheForWebView: Boolean,
    accessInformationProvider: () -> String?,
    paywallInfoProvider: PaywallInfoProvider? = null,
    paywallMeterOverlayListener: PaywallMeterOverlay.Listener? = null,
) : Swiper.DataSource {

    /**
     * Listener given by the Swiper; setArticlesProvider calls its onDataChanged after the article
     * list is replaced.
     */
    private var dataSourceListener: Swiper.DataSource.Listener? = null

    /**
     * Assigned only in setArticlesProvider; read when building asset-loaded pages and when
     * downloading images.
     */
    private lateinit var articlesProvider: NewsFullArticlesProvider

    /**
     * Snapshot of articlesProvider.articles taken in setArticlesProvider; page positions index
     * straight into it.
     */
    private var articles: List<NewsArticle> = ArrayList()

    /**
     * Null until setArticlesProvider; its listening port builds localhost base URLs, and port 0 is
     * used while it is null.
     */
    private var httpServer: NewsArticleHttpServer? = null

    /**
     * Holders of pages currently shown; membership decides whether posted loads still run and
     * which holder matches a view or article.
     */
    private val webViewHolders: MutableSet<WebViewHolder> = HashSet()

    /**
     * Holders of removed pages, already stopped and blanked; createWebView takes from the front
     * before creating new ones.
     */
    private val recycledWebViewHolders: MutableList<WebViewHolder> = ArrayList()

    private val articleWebViewFactory = ArticleWebViewFactory(context, useAppCacheForWebView)

    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)

    /**
     * Created only when both a paywall info provider and a listener are given; otherwise every
     * paywall adjustment is skipped.
     */
    private var paywallMeterOverlay = if (paywallInfoProvider != null && paywallMeterOverlayListener != null) PaywallMeterOverlay(
        context = context,
        globalKeyValueStore = globalKeyValueStore,
        paywallInfoProvider = paywallInfoProvider,
        listener = paywallMeterOverlayListener,
        iapContext = iapContext,
        accessInformationProvider = accessInformationProvider
    ) else null

    private val loginStateProvider: ProviderSingleWrapper<LoginStateProvider> = Provider.loginStateProvider

    /**
     * @see [fi.selbenix.maggio.library.event.WebViewHttpEventProcessor] for processed requests
     */
    private val httpEventProcessor = WebViewHttpEventProcessor()

    /**
     * Used to get back to the main thread from the asset download callback before touching the
     * WebView.
     */
    private val mainThreadExecutor = UiThreadExecutor

    /**
     * Clears the live set and unregisters each holder as a login listener; recycled holders are
     * left as they are, and loads still posted for cleared holders do nothing because the
     * membership check fails.
     */
    fun invalidate() {
        webViewHolders.forEach { holder ->
            loginStateProvider.get { provider -> provider.removeLoginStateListener(holder) }
        }
        webViewHolders.clear()
    }

    /**
     * Reapplies the paywall overlay to every shown page; does nothing when no overlay was created.
     */
    fun modifyViewsIfNeededByPaywall() {
        paywallMeterOverlay?.let { paywallMeterOverlay ->
            webViewHolders.forEach { holder ->
                val webViewHolderArticle = holder.article
                paywallMeterOverlay.adjustViewsForPaywall(
                    containerView = holder.containerView,
                    webView = holder.webView,
                    article = webViewHolderArticle,
                )
            }
        }
    }

    /**
     * Matches the article at index against shown holders by UUID, so it returns null for an empty
     * list, an index out of range, or a page that is not currently shown.
     */
    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? {
        if (articles.isEmpty()) return null
        return if (index in articles.indices) {
            val currentArticle = articles[index]
            webViewHolders.firstOrNull {
                it.article.uuid() == currentArticle.uuid()
            }?.mraidWebViewWrapper
        } else {
            null
        }
    }

    /**
     * All three paths only post their loads to the main looper, so the holder is given its article
     * and added to webViewHolders before any load runs and passes the membership check.
     */
    override fun getContentForPage(position: Int, context: Context): View {
        // A position past the end gets a plain empty View instead of an article page.
        if (position >= articles.size) {
            Log.error("No article for this position.")
            return View(this.context)
        }
        val article: NewsArticle = articles[position]
        // On-demand articles need no content provider; they load from the local server URL.
        val holder = if (article.isOnDemandArticle()) {
            createWebView(
                shouldBeLoadedFromExternalUrl = false,
                article = article
            ).also { holder ->
                loadOnDemandArticleAfterDelay(holder, article)
            }
        } else if (article.shouldBeLoadedFromExternalUrl()) {
            createWebView(
                shouldBeLoadedFromExternalUrl = true,
                article = article
            ).also { holder ->
                val contentExternalUrl = article.contentExternalUrl ?: return holder.containerView
                // The analytics decorator may rewrite the URL; without a decorator the URL is used
                // unchanged.
                val holderResult = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(contentExternalUrl) ?: contentExternalUrl
                loadLinkAfterDelay(holder, holderResult)
            }
        } else {
            // If no content provider exists for the UUID, nothing is loaded and the page stays
            // blank.
            createWebView(
                shouldBeLoadedFromExternalUrl = false,
                article = article
            ).also { holder ->
                articlesProvider.articleContentProviderForArticle(article.uuid())?.let { contentProvider ->
                    loadAssetsForArticleAndDisplayInWebView(
                        contentProvider = contentProvider,
                        article = article,
                        holder = holder
                    )
                }
            }
        }.apply {
            this.article = article
        }.also { holder ->
            loginStateProvider.get { provider -> provider.addLoginStateListener(holder) }
            webViewHolders.add(holder)
        }
        // Applied after the holder is registered, so later modifyViewsIfNeededByPaywall calls
        // reach this page too.
        paywallMeterOverlay?.adjustViewsForPaywall(
            containerView = holder.containerView,
            webView = holder.webView,
            article = holder.article,
        )

        return holder.containerView
    }

    /**
     * Only tagged web view containers are handled; the holder moves from the live set to the
     * recycle list and stops listening for login changes.
     */
    override fun onDidRemovePage(view: View, position: Int) {
        if (view.tag == WEB_VIEW_CONTAINER_TAG) {
            // Keep the holder for reuse by later pages
            getHolderForView(view)?.let { holder ->
                webViewHolders.remove(holder)
                holder.progressBar.visibility = View.INVISIBLE
                holder.webView.run {
                    stopLoading()
                    // Blanking stops the previous article showing briefly when the holder is
                    // reused.
                    loadUrl("about:blank")
                }
                // Reset with the blank page so the reused holder starts like a fresh one.
                holder.initialUrlLoaded = false
                recycledWebViewHolders.add(holder)
                loginStateProvider.get { provider -> provider.removeLoginStateListener(holder) }
            }
        }
    }

    override fun getPageCount() = articles.size

    override fun setListener(dataSourceListener: Swiper.DataSource.Listener?) {
        this.dataSourceListener = dataSourceListener
    }

    /**
     * Listeners are told before httpServer is set, but page loads are posted to the main looper,
     * so they read the port after this method returns.
     */
    fun setArticlesProvider(articlesProvider: NewsFullArticlesProvider, httpServer: NewsArticleHttpServer) {
        this.articlesProvider = articlesProvider
        articles = articlesProvider.articles
        dataSetListener.dataSetUpdated()
        dataSourceListener?.run { onDataChanged() }
        this.httpServer = httpServer
        paywallMeterOverlay?.httpServer = httpServer
    }

    private fun createWebView(shouldBeLoadedFromExternalUrl: Boolean, article: NewsArticle): WebViewHolder {
        // Recycled holders are reused first-in first-out; new and reused holders both get
        // configured for the new article.
        val wrapper: WebViewHolder = if (recycledWebViewHolders.isNotEmpty()) {
            recycledWebViewHolders.removeAt(0)
        } else {
            articleWebViewFactory.createWebViewWrapper(article)
        }
        configureArticleMraidWebViewWrapper(
            webViewHolder = wrapper,
            article = article,
            isArticleLoadedFromLink = shouldBeLoadedFromExternalUrl,
            webViewListener = webViewListener,
            httpEventProcessor = httpEventProcessor
        )
        return wrapper
    }

    private fun loadAssetsForArticleAndDisplayInWebView(contentProvider: NewsArticleContentProvider, article: NewsArticle, holder: WebViewHolder) {
        downloadNonImageAssetsForArticle(article, 0, holder, contentProvider)
    }

    private fun downloadNonImageAssetsForArticle(
        article: NewsArticle,
        retryCount: Int,
        holder: WebViewHolder,
        contentProvider: NewsArticleContentProvider
    ) {
        // Allows at most three attempts (retryCount 0, 1 and 2); after the third failure it stops
        // silently and the page stays blank.
        if (retryCount >= MAX_NUM_RETRIES_LOADING_HTML) return
        contentProvider.downloadAssetsForArticle(
            article = article,
            assetType = NewsArticleAssetType.ASSETS
        ) { isSuccess ->
            if (isSuccess) {
                // The HTML is loaded on the main thread because it touches the WebView.
                mainThreadExecutor.execute {
                    loadHtmlAfterDelay(
                        holder = holder,
                        contentHtmlDocument = article.contentHTMLDocument,
                        article = article
                    )
                }
            } else {
                // Failures retry at once with no delay between attempts.
                downloadNonImageAssetsForArticle(
                    article = article,
                    retryCount = retryCount + 1,
                    holder = holder,
                    contentProvider = contentProvider
                )
            }
        }
    }

    /**
     * Downloads the photos the HTML needs after the HTML has loaded; failures retry up to three
     * attempts, and success needs no further step.
     */
    private fun downloadImagesForArticle(article: NewsArticle, retryCount: Int) {
        if (retryCount >= MAX_NUM_RETRIES_LOADING_HTML) return
        articlesProvider.articleContentProviderForArticle(article.uuid())?.let { contentProvider ->
            contentProvider.downloadAssetsForArticle(
                article = article,
                assetType = NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
            ) { isSuccess ->
                if (!isSuccess) {
                    downloadImagesForArticle(article, retryCount + 1)
                }
            }
        }
    }

    private fun loadLinkAfterDelay(
        holder: WebViewHolder,
        externalContentUrl: String?
    ) {
        // A zero delay still queues the load behind the current main-thread work, so
        // getContentForPage finishes registering the holder first.
        AndroidVersionUtils.mainLooperHandler().postDelayed({
            // Skipped if the page was removed before the posted load ran.
            if (webViewHolders.contains(holder) && externalContentUrl != null) {
                holder.webView.loadUrl(externalContentUrl)
            }
        }, 0L)
    }

    private fun loadHtmlAfterDelay(holder: WebViewHolder, contentHtmlDocument: String?, article: NewsArticle) {
        AndroidVersionUtils.mainLooperHandler().postDelayed({
            if (webViewHolders.contains(holder)) {
                val url = localhostUrl(httpServer?.getListeningPort() ?: 0, article).also { holder.baseUrl = it }
                // Null HTML loads an empty page.
                holder.webView.loadDataWithBaseURL(
                    url,
                    contentHtmlDocument ?: "",
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    "",
                )
            }
            // Images are requested even when the holder is gone.
            downloadImagesForArticle(article, 0)
        }, 0L)
    }

    private fun loadOnDemandArticleAfterDelay(
        holder: WebViewHolder,
        articleToLoad: NewsArticle,
    ) {
        // Like the HTML path, but the WebView navigates to the local server URL instead of being
        // given HTML.
        AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
            if (webViewHolders.contains(holder)) {
                val url = localhostUrl(httpServer?.getListeningPort() ?: 0, articleToLoad).also { holder.baseUrl = it }
                holder.webView.loadUrl(url)
            }
        }
    }

    /**
     * Compares by identity and searches only shown holders, so recycled containers return null.
     */
    private fun getHolderForView(view: View): WebViewHolder? {
        return webViewHolders.firstOrNull {
            view === it.containerView
        }
    }

    /**
     * Told when setArticlesProvider replaces the article list.
     */
    interface DataSetListener {
        fun dataSetUpdated()
    }

    /**
     * Receives requests that come from article web views.
     */
    interface WebViewListener {
        fun onSetSwipingEnabled(enabled: Boolean)

        fun photoGalleryUrlIntercepted(photoGalleryUrl: String, article: NewsArticle): Boolean

        fun onOpenSignIn()

        /**
         * Show a custom view requested by the web content
         */
        fun onShowCustomView(view: View, customViewCallback: WebChromeClient.CustomViewCallback)

        fun onHideCustomView()

        fun onLinkClicked(url: String, openingArticle: NewsArticle)
    }
}
