/*
 * Sets up and runs one news article's reading session. At construction it creates the web view
 * wrapper and starts a local HTTP server for the article. It then builds the paywall controller
 * around the server's port and subscribes to paywall and web-view events, keeping every
 * subscription in one disposable bag. load() fills the web view from either an external URL or the
 * local server, updates the paywall and writes page-view analytics. onDestroy stops the server,
 * tears down the paywall controller, disposes the subscriptions and closes the analytics writer,
 * while onPause only closes the writer.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.Executors

/**
 * @see NewsArticleReaderPaywallController for handling of paywall logic
 */
internal class NewsArticleReaderController(
    private val context: Activity,
    private val view: View,
    private val meterContainerView: ViewGroup,
    private val overlayContainer: ViewGroup,
    private val article: NewsArticle,
    private val sectionName: String,
    private val navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    userProfile: UserProfile,
    newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration,
) {
    /**
     * Holds every subscription made in init, so onDestroy can end them all with a single dispose
     * call.
     */
    private val disposeBag = CompositeDisposable()
    private val httpEventProcessor = WebViewHttpEventProcessor()
    private val eventListener = PageViewAnalyticsEventWriter()

    val webViewWrapper =
        ArticleWebViewFactory(context, newsArticlesDisplayConfiguration.allowWebViewUserZoom).createWebViewWrapper(article, 0)

    /**
     * Read once at construction; when it is null, sendAnalytics skips the previous-screen
     * notification.
     */
    val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker? = PreviousScreenAnalyticsDataTrackerHolder.tracker
    val httpServer: NewsArticleReaderHttpServer
    val paywallController: NewsArticleReaderPaywallController
    private val articleWebViewListener :ArticleWebViewListener

    init {
        httpServer = NewsArticleReaderHttpServer(
            article,
            AssetPackHolder.assetPack?.assetsDir,
            NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
            userProfile.appConfig?.newsConfig
        )
        // The server is started before the paywall controller is built, because that controller
        // and load() both read its listeningPort.
        httpServer.start()
        paywallController = NewsArticleReaderPaywallController(
            context,
            article,
            httpServer.listeningPort,
            meterContainerView,
            overlayContainer,
            webViewWrapper,
            newsArticlesDisplayConfiguration,
        )
        // Once the paywall reports that the article became accessible, the full page-view event is
        // written from here.
        paywallController
            .articleBecameAccessibleListener
            .subscribe {
                onNavigatedToArticle()
            }
            .disposeIn(disposeBag)

        articleWebViewListener = ArticleWebViewListener(context, view, overlayContainer, httpServer)
        articleWebViewListener.openGalleryObservable
            .subscribe { (photos, indexToOpen, article) ->
                val photoNewsFragment = photos.let { PhotoGalleryFragment.newInstance(ArrayList(photos), indexToOpen, article, null, sectionName, "article") }
                // When no fragment presenter is available, the gallery fragment is still created
                // but is never shown.
                Provider.libraryFragmentPresenter.value?.pushFragment(photoNewsFragment, "photo_gallery")
            }
            .disposeIn(disposeBag)

        articleWebViewListener.openSignInObservable
            .subscribe {
                // A sign-in request from the article page opens the paywall sign-in with no extra
                // parameters.
                paywallController.showPaywallSignIn(emptyMap())
            }
            .disposeIn(disposeBag)

        configureArticleMraidWebViewWrapper(
            webViewWrapper,
            article,
            article.shouldBeLoadedFromExternalUrl(),
            articleWebViewListener,
            httpEventProcessor
        )
    }

    /**
     * This handles the main part of analytics.
     */
    private fun onNavigatedToArticle() {
        // Paywall counts fall back to 0 and consumption falls back to false, so the event is still
        // written when no paywall is set.
        eventListener.onNavigatedToPage(
            article,
            navigationSource,
            Gesture.TAP,
            sectionName,
            paywallController.paywall?.numberOfRemainingFreeArticles ?: 0,
            paywallController.paywall?.numberOfUsedFreeArticles ?: 0,
            paywallController.paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paywallController.paywall?.paymeterConsumedByArticle(article) ?: false
        )
    }

    /**
     * This handles the paywall/paymeter part of analytics, and the main analytics event writer
     */
    private fun sendAnalytics() {
        val paywallViewModel = paywallController.paywallViewModelProvider.viewModel(article)
        val articleWithOverlayAnalyticsEnabled: Boolean =
            (paywallViewModel.meterOverlayFile != null || paywallViewModel.paywallOverlayFile != null)
        val articleWithPaywallAnalyticsEnabled: Boolean = paywallViewModel.paywallFile != null
        // For example, with no meter overlay, paywall overlay or paywall file, both flags are
        // false and the full event is written at once. If only paywallFile is set, just the
        // overlay event is written here, and the full event comes from the accessible-listener
        // subscription in init.
        if (!articleWithOverlayAnalyticsEnabled && !articleWithPaywallAnalyticsEnabled) {
            onNavigatedToArticle()
        } else {
            eventListener.onNavigatedToPageWithOverlay(article)
        }

        // This runs in both branches above.
        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(article.analyticsData)
    }

    fun load() {

        if (article.shouldBeLoadedFromExternalUrl()) {
            // An external article with no contentExternalUrl returns here, so the paywall update
            // and the analytics below are skipped as well.
            val urlString = article.contentExternalUrl ?: return
            // The undecorated URL is used when no decorator exists or when decorateUrl returns
            // null.
            val urlWithAnalytics = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(urlString) ?: urlString

            // Posting with zero delay moves loadUrl to a later pass of the main looper instead of
            // running it inline.
            AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
                webViewWrapper.webView.loadUrl(urlWithAnalytics)
            }

        } else {
            AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
                val baseUrl = localhostUrl(httpServer.listeningPort, article)
                // The local URL is stored on the wrapper as its base URL before loading starts.
                webViewWrapper.baseUrl = baseUrl
                webViewWrapper.webView.loadUrl(baseUrl)
            }
        }
        // This runs straight away, before either posted loadUrl has run.
        paywallController.updatePaywallForArticle(article)

        sendAnalytics()
    }

    fun onDestroy() {
        httpServer.stop()
        paywallController.onDestroy()
        // Disposing the bag ends the paywall, gallery and sign-in subscriptions made in init.
        disposeBag.dispose()

        eventListener.onClose()
    }

    fun onPause() {
        // Pause writes the same close event as onDestroy, so a pause followed by destroy calls
        // onClose twice.
        eventListener.onClose()
    }
}
