/*
 * Hosts a swiping news-article reader. The companion's push functions check network, paywall and
 * feed membership, then pack the article identity and display settings into an arguments Bundle.
 * onCreate rebuilds from that Bundle an articles provider, a local article HTTP server, a pager
 * adapter and a swiper controller. Page changes from the swiper arrive in onPageDidAppear, which
 * refreshes the toolbar title, counter, share button, paywall overlay and meter strip, and sends
 * page-view analytics. Paywall state callbacks rerun that paywall update for the current article,
 * and purchase, sign-in and register flows appear as HTML overlays kept in a single presenter
 * field.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import fi.joroistenlehti.R
import fi.selbenix.ads.AdManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Mutable
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onLinkClickedFromArticle
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener.PageViewEventNavigationSource
import fi.selbenix.maggio.library.news.analytics.onArticlePaymeterConsumed
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.analytics.onPaymeterGetAccessTapped
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * The fragment implements the adapter, swiper, paywall and overlay listener interfaces, so all of
 * those components call back into it. The companion push functions build it with the arguments
 * that onCreate and setStartPosition read.
 */
class NewsArticleFragment 
    : Fragment()
    , NewsPagerAdapter.WebViewListener
    , Swiper.Delegate
    , NewsPagerAdapter.DataSetListener
    , PaywallInfoProvider
    , NewsPaywallArticleAccessStateListener
    , PurchaseFlowViewPresenter.Listener
    , NewsPaywallStateListener
    , PaywallMeterOverlay.Listener 
{
    // Pairs a feed URL with its provider. createFragment registers the provider under this URL and
    // stores the URL as DYNAMIC_CONTENT_URL. onCreate then looks the provider up by that URL, and
    // onDestroy removes it again.
    class DynamicFeedContent(
        val feedUrl: String,
        val feedProvider: NewsFeedProvider
    )

    private val adManagerHolder: AdManagerHolder = fi.selbenix.editions.internal.ads.AdManagerHolder

    // Assigned in onCreate from the holder and used only to configure slot ads on the swiper
    // controller.
    private lateinit var adManager: AdManager

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val eventListener: PageViewAnalyticsEventWriter = PageViewAnalyticsEventWriter()
    // When this is null, no paywall info provider or meter listener is handed to the adapter, no
    // meter strip is built, and the paymeter counts sent to analytics fall back to 0 and false.
    private val paywall: NewsPaywall? = NewsPaywallHolder.paywall
    private val newsPaywallHtmlProvider: AssetPackHtmlProvider = AssetPackHtmlProvider

    private val screenTracker = ScreenTrackerHolder.screenTracker

    private val previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.tracker
    // The lambda reads context at the moment it is used, because during field initialisation the
    // fragment is not attached yet and context is still null.
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier({ context })

    private val productDetailManagerProvider: PurchaseManagerProvider = PurchaseManagerProvider
    // Each viewModel(article) call yields the overlay files and meter strip texts that match the
    // paywall's current state for that article. For this reason the code asks for it again on
    // every update instead of caching it.
    private val paywallViewModelProvider = ViewModelProvider(paywall, newsPaywallHtmlProvider)
    // The second lambda forwards restore results (purchase info and whether to log in) to the
    // restore notifier, so the user sees a message when one is needed.
    private val paywallIapContext = PaywallIapContext(
        { true }
    ) { purchaseInfoMap, doLogin ->
        subscriptionRestoreUiNotifier.notifyUserIfNeeded(purchaseInfoMap, doLogin)
    }

    // Article of the page that most recently appeared. It is null before the first page appears or
    // when the swiper reports an index outside the article list, and most UI and analytics updates
    // read it.
    private var currentArticle: NewsArticle? = null

    // Created in onCreate and kept until onDestroy, so it outlives the views built in
    // onCreateView. A recreated view reuses the same swiperView.
    private var swiperController: SwiperViewController? = null
    private var newsPagerAdapter: NewsPagerAdapter? = null
    private lateinit var newsFullArticlesProvider: NewsFullArticlesProvider

    // The view references from here to overlayContainer are set in onCreateView and nulled in
    // onDestroyView. Callbacks use them through safe calls, so callbacks that arrive while there
    // is no view change nothing.
    private var swiperView: SwiperView? = null
    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null
    private var shareArticleButton: ImageButton? = null
    private var titleView: TextView? = null
    private var paywallMeterStripView: PaywallMeterStripView? = null
    // Serves article content to the web views. Its listening port is handed to every
    // PurchaseFlowViewPresenter. It is started in onCreate and stopped in onDestroy.
    private var httpServer: NewsArticleHttpServer? = null
    private var overlayContainer: ViewGroup? = null
    private var networkStateProvider: NetworkStateProvider? = null
    // Article whose metered access was requested from a page. When the paywall grants access to
    // this same article while it is still current, the deferred page-view event is sent. Any page
    // change or paywall callback clears it.
    private var analyticsRequestedAccessForArticle: NewsArticle? = null

    private var userProfile: UserProfile? = null

    // Starts as the caller's source and becomes ARTICLE after the first page appears, so the
    // analytics for later pages report navigation from within the reader.
    private lateinit var navigationSource: PageViewEventNavigationSource
    // Stays TAP until the first pan. After that it holds the direction of the most recent swipe,
    // as decided in onPan.
    private var navigationGesture: Gesture = Gesture.TAP

    private lateinit var newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration

    private var purchaseManager: PurchaseManager? = null

    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

    // The pan percent from the previous onPan call. The swipe direction comes from comparing the
    // new percent against this value.
    private var previousPercent: Float = 0f

    // Key for both the articles provider factory and the front tab tracker lookup. It is null for
    // remote articles.
    private var groupId: String? = null

    // When set and the article counter is not shown, this title replaces the section title in the
    // toolbar.
    private var forcedBackTitle: String? = null

    private var showArticleCounter: Boolean = false
    private var frontTabTracker: FrontTabTracker? = null
    // When false, closing or pressing back does not move the front page to the tab of the current
    // article.
    private var isUpdatingFrontTabTrackerEnabled: Boolean = true
    // A modal reader always shows the close button and never shows the section title.
    private var modal: Boolean = false

    private var accessEntitlements: Array<String>? = null
    private var dynamicFeedUrl: String? = null

    private var videoViewContainer: FrameLayout? = null
    // Decides what back does: while this is true, back leaves full-screen video instead of closing
    // the reader.
    private var isDisplayingVideoInFullscreen = false
    // Web view callback that must be told when the custom view is hidden. onHideCustomView clears
    // it before calling it, so it is invoked at most once per show.
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns early when the fragment is not hosted by an Activity or has no arguments; in
        // that case none of the setup below runs.
        val context = context as? Activity ?: return
        val args = arguments ?: return

        userProfile = UserProfile.newInstance(context)
        networkStateProvider = NetworkStateProvider(context)

        forcedBackTitle = args.getString(FORCED_BACK_TITLE)

        adManager = adManagerHolder.adManager()

        // The display configuration is required, and the fragment cannot be built without it.
        newsArticlesDisplayConfiguration = args.getParcelable<NewsArticlesDisplayConfiguration>(KEY_NEWS_DISPLAY_CONFIGURATION)
            ?: throw IllegalStateException("articlesDisplayConfiguration is null")

        var globalAdsSlotId: String? = args.getString(KEY_GLOBAL_AD_SLOT_IDENTIFIER)

        // This cast fails if NAVIGATION_SOURCE is absent or holds another type. Both factories
        // always write it.
        navigationSource = args.getSerializable(NAVIGATION_SOURCE) as PageViewEventNavigationSource

        // Without a paywall, the adapter gets null for both roles, so pages never ask for paywall
        // view models or meter overlay actions.
        val paywallInfoProvider = if (paywall != null) this else null
        val paywallMeterOverlayListener = if (paywall != null) this else null

        // The access lambda reads currentArticle each time it runs, so it always describes the
        // page that is showing now, not the one shown at construction.
        val adapter = NewsPagerAdapter(
            context,
            this,
            this,
            paywallIapContext,
            newsArticlesDisplayConfiguration.allowWebViewUserZoom,
            { articleAccess(currentArticle) },
            paywallInfoProvider,
            paywallMeterOverlayListener
        )

        newsPagerAdapter = adapter
        // The local slot id wins over the global one. Ads are configured only when at least one of
        // them is present.
        swiperController = SwiperViewController(context, adapter, this)
        (args.getString(KEY_LOCAL_AD_SLOT_IDENTIFIER) ?: globalAdsSlotId)?.let { adsSlotId ->
            swiperController?.configureSlotAds(adManager, adsSlotId)
        }

        groupId = args.getString(GROUP_ID)
        // A missing groupId or an unregistered group gives a null tracker, and
        // updateFrontTabTracker then does nothing.
        frontTabTracker = FrontTabTrackerHolder.frontTabTrackers[groupId]

        dynamicFeedUrl = args.getString(DYNAMIC_CONTENT_URL)
        // A dynamic feed URL selects the provider that createFragment registered under it.
        // Otherwise the shared factory builds a provider for groupId. Either lookup throws when it
        // finds nothing, because every later step reads newsFullArticlesProvider.
        dynamicFeedUrl?.let {
            newsFullArticlesProvider = NewsArticlesSwiperContentProviderFactoryHolder
                .getDynamicFeedArticlesProvider(it)
                ?: throw IllegalStateException("no article provider factory available")
        } ?: run {
            newsFullArticlesProvider = NewsArticlesSwiperContentProviderFactoryHolder
                .articleProviderFactory
                ?.invoke(groupId)
                ?: throw IllegalStateException("no article provider factory available")
        }

        // When no factory exists, a lambda that always returns null stands in as the content
        // provider.
        val n3kContentProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider
            ?: { null }

        // Single-thread scheduler dedicated to this fragment's HTTP server. The code here never
        // shuts it down itself.
        val scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

        val newsArticleHttpServer = NewsArticleHttpServer(
            newsFullArticlesProvider,
            n3kContentProvider,
            scheduledExecutorService,
            ExecutorPool.cpuExecutor,
            userProfile?.getAppConfig()?.newsConfig
        )
        httpServer = newsArticleHttpServer
        // The server is started before the adapter gets the provider, because the adapter receives
        // the server itself (httpServer!!) and pages load their content through it.
        newsArticleHttpServer.start()

        newsPagerAdapter?.setArticlesProvider(newsFullArticlesProvider, httpServer!!)
        // Registered here and removed in onDestroy, matching the fragment's lifetime rather than
        // its view's.
        paywall?.addStateListener(this)

        // Manager for purchases and restores that share paywallIapContext with the overlays. It is
        // disposed in onDestroy.
        purchaseManager = productDetailManagerProvider.productDetailManager(context, paywallIapContext)

        modal = args.getBoolean(MODAL, false)
        isUpdatingFrontTabTrackerEnabled = args.getBoolean(UPDATE_FRONT_TAB, true)
        accessEntitlements = args.getStringArray(ACCESS_ENTITLEMENTS)

        (activity as? ComponentActivity)?.onBackPressedDispatcher?.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Registered with this fragment as lifecycle owner, so it is active only while the
                // fragment is started.
                override fun handleOnBackPressed() {
                    if (isDisplayingVideoInFullscreen) {
                        onHideCustomView()
                    } else {
                        // The callback disables itself before forwarding back to the activity.
                        // Otherwise the dispatcher would hand the same press straight back to this
                        // callback and loop. The front tab is updated first so the front page
                        // matches the article being left.
                        isEnabled = false
                        updateFrontTabTracker()
                        (activity as? ComponentActivity)?.onBackPressed()
                    }
                }
            }
        )
    }

    // Builds the toolbar around the swiper. The meter strip, top bar content, colours and close
    // mode all come from the display configuration. It then places the swiper's view and jumps to
    // the start article.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.m_news_swiper, container, false)
        val swiperViewContainer = root.findViewById<FrameLayout>(R.id.m_articles_swiperview_container)
        toolbarScrollIndicator = root.findViewById(R.id.m_articles_toolbar_scrollindicator)
        overlayContainer = root.findViewById(R.id.m_overlay_container)

        val paywall = paywall
        // The meter strip is created only when a paywall exists. Its get-access button opens the
        // purchase overlay with no parameters and reports the tap for the current article.
        if (paywall != null) {
            val extraContentContainer: FrameLayout? = toolbarScrollIndicator?.findViewById(R.id.m_extra_content_container)
            paywallMeterStripView = PaywallMeterStripView(
                requireContext(),
                newsArticlesDisplayConfiguration.paymeterBackgroundColor.colorForCurrentTheme(context),
                newsArticlesDisplayConfiguration.paymeterTextColor.colorForCurrentTheme(context)
            )
            paywallMeterStripView?.setOnGetAccessClickListener {
                onPaywallMeterSubscribe(emptyMap())
                currentArticle?.also { onPaymeterGetAccessTapped(it) }
            }
            extraContentContainer?.addView(paywallMeterStripView)
        }

        val articlesTopBarContentView = layoutInflater.inflate(R.layout.m_articles_top_bar_content, toolbarScrollIndicator, false)
        val contentContainer: ViewGroup? = toolbarScrollIndicator?.findViewById(R.id.m_top_scroll_bar_content)
        contentContainer?.addView(articlesTopBarContentView)

        // The page count can be 0 here and is corrected by dataSetUpdated when the provider
        // changes.
        toolbarScrollIndicator?.numSteps = newsPagerAdapter?.pageCount ?: 0
        titleView = toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_title)
        titleView?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserForegroundColor.colorForCurrentTheme(context))

        val scrollIndicator: View? = toolbarScrollIndicator?.findViewById(R.id.m_scroll_indicator)
        val scrollIndicatorBackground: View? = toolbarScrollIndicator?.findViewById(R.id.m_scroll_indicator_background)
        showArticleCounter = newsArticlesDisplayConfiguration.showArticleCounter

        scrollIndicator?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
        scrollIndicatorBackground?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserDividerColor.colorForCurrentTheme(context))

        // Without a swiper controller (onCreate returned early), only the bare layout is returned.
        swiperView = swiperController?.swiperView ?: return root
        swiperView?.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        configureCloseMode(newsArticlesDisplayConfiguration)

        shareArticleButton = toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_share_article_button)
        shareArticleButton?.setOnClickListener { shareCurrentArticle() }
        shareArticleButton?.setColorFilter(newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))

        // The swiper view is detached from its old parent in onDestroyView, so it can be added to
        // this new container without an error for a view that already has a parent.
        swiperViewContainer.addView(swiperView)

        // Runs after the swiper view is attached, so the start index is applied to the same view
        // that is displayed.
        setStartPosition(swiperView ?: return root)

        return root
    }

    // Only view references are dropped here. The controller, adapter and server stay alive for a
    // possible new view. The swiper view is detached because the controller keeps it for reuse.
    override fun onDestroyView() {
        super.onDestroyView()
        swiperView?.removeFromParent()
        swiperView = null
        toolbarScrollIndicator = null
        titleView = null
        shareArticleButton = null
        paywallMeterStripView = null
        overlayContainer = null
    }

    // Undoes onCreate: it unregisters from the paywall, stops the server, closes page-view
    // analytics, disposes purchases, invalidates the adapter, and removes the dynamic feed
    // registered by createFragment.
    override fun onDestroy() {
        paywall?.removeStateListener(this)
        httpServer?.stop()
        eventListener.onClose()
        purchaseManager?.dispose()
        newsPagerAdapter?.invalidate()
        dynamicFeedUrl?.let { NewsArticlesSwiperContentProviderFactoryHolder.removeDynamicFeed(it) }
        swiperController = null
        newsPagerAdapter = null
        httpServer = null
        super.onDestroy()
    }

    // Closes the page-view analytics whenever the reader leaves the foreground. onDestroy calls
    // onClose again.
    override fun onPause() {
        super.onPause()
        eventListener.onClose()
    }

    // Chooses between two toolbar layouts. One has a back arrow plus a clickable title, with
    // horizontal padding. The other has a text close button plus left title padding. Every close
    // path ends in closeSwiper.
    private fun configureCloseMode(configuration: NewsArticlesDisplayConfiguration) {
        val articlesTopBarContainer: LinearLayout? = toolbarScrollIndicator?.findViewById(R.id.m_articles_top_bar_container)
        val closeButton: Button? = toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_close_button)
        val backButton: ImageButton? = toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_back_button)
        val titleText: TextView? = toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_title)

        // A modal reader always gets the close button, whatever articleCloseMode says.
        if (configuration.articleCloseMode != ArticleCloseMode.CLOSE_BUTTON && !modal) {
            closeButton?.visibility = View.GONE

            backButton?.visibility = View.VISIBLE
            backButton?.setColorFilter(configuration.articleBrowserTintColor.colorForCurrentTheme(context))
            titleText?.setTextColor(configuration.articleBrowserTintColor.colorForCurrentTheme(context))

            backButton?.setOnClickListener { closeSwiper() }
            titleText?.setOnClickListener { closeSwiper() }

            val horizontalPadding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
            articlesTopBarContainer?.setPadding(horizontalPadding, 0, horizontalPadding, 0)
        } else {
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener { closeSwiper() }
            closeButton?.text = localeContext.getString(R.string.ui_close_button)
            closeButton?.setTextColor(configuration.articleBrowserTintColor.colorForCurrentTheme(context))
            titleText?.setPadding(
                resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_title_left_padding),
                0, 0, 0
            )

            backButton?.visibility = View.GONE
        }
    }

    // The share button is visible only when the current article has a non-null, non-empty share
    // link. A null current article hides it.
    private fun updateShareButtonVisibility() {
        currentArticle?.shareLinkUrl?.takeIf { it.isNotEmpty() }?.let {
            shareArticleButton?.visibility = View.VISIBLE
        } ?: run {
            shareArticleButton?.visibility = View.GONE
        }
    }

    private fun shareCurrentArticle() {
        val context = context ?: return
        val currentArticle = currentArticle ?: return
        share(currentArticle, context)
    }
    
    // Provider updates are ignored while there is no view. Otherwise the swiper reloads, and the
    // toolbar's step count and position are synchronised with the new page count and current page.
    override fun dataSetUpdated() {
        val pager = swiperView
        val indicator = toolbarScrollIndicator
        if (pager != null && indicator != null) {
            pager.reloadData()
            indicator.numSteps = newsPagerAdapter?.pageCount ?: 0
            indicator.setCurrentStep(pager.currentPageIndex)
        }
    }

    // Finds the start page with the same fallback search createFragment used. The UUID written
    // back into the Mutable is not needed here, so it is discarded.
    private fun setStartPosition(swiperView: SwiperView) {
        val arguments = arguments ?: return
        // SOURCE_ARTICLE_ID must hold a valid UUID string; UUID.fromString throws otherwise.
        val articleUUID = UUID.fromString(arguments.getString(SOURCE_ARTICLE_ID))
        // A missing publisher id becomes "", which matches only articles whose publisherId is also
        // "".
        val articlePublisherId = arguments.getString(SOURCE_ARTICLE_PUBLISHER_ID) ?: ""
        val sourceFeedUrl = arguments.getString(SOURCE_FEED_URL)

        val startPosition = articleIndex(
            sourceFeedUrl = sourceFeedUrl,
            articles = newsFullArticlesProvider.articles,
            articleUUID = articleUUID,
            filteredArticleUUID = Mutable(articleUUID),
            articlePublisherId = articlePublisherId,
        )
        toolbarScrollIndicator?.setCurrentStep(startPosition)
        swiperView.setCurrentPageIndex(startPosition, false)
    }

    // Returns null for any index outside the list, for example -1 or the page count, so the
    // callers never index past the article list.
    private fun articleAtIndex(index: Int): NewsArticle? {
        if (index < 0 || index >= newsFullArticlesProvider.articles.size) {
            return null
        }
        return newsFullArticlesProvider.articles[index]
    }

    // The toolbar grows by the extra height on top of the action bar. For example, an action bar
    // of 168 px and a strip of 72 px give 240 px, and 0 restores the plain action bar height.
    private fun setToolbarAdditionalHeight(height: Int) {
        val context = context ?: return
        val layoutParams = toolbarScrollIndicator?.layoutParams
        val finalHeight = UIUtils.actionBarHeight(context) + height
        layoutParams?.height = finalHeight
    }

    // Reports the close with the current page's section and paymeter counts, moves the front tab,
    // and pops this fragment. Analytics and the tab update are skipped when no page has appeared.
    private fun closeSwiper() {
        currentArticle?.also { article ->
            val index = newsFullArticlesProvider.articles.indexOf(article)
            val analyticsSectionName = sectionNameForPageIndex(index, newsFullArticlesProvider)
            onArticlesViewClosed(
                article = article,
                navigationSource = navigationSource,
                gesture = navigationGesture,
                section = analyticsSectionName,
                paymeterRemainingCount = paywall?.numberOfRemainingFreeArticles ?: 0,
                paymeterConsumedCount = paywall?.numberOfUsedFreeArticles ?: 0,
                paymeterFreeArticlesForPeriod = paywall?.numberOfFreeArticlesForPeriod ?: 0,
                paymeterConsumed = paywall?.paymeterConsumedByArticle(article) ?: false,
            )
            updateFrontTabTracker()
        }
        
        screenTracker.currentScreenChanged("CloseArticleSwiper")
        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(previousAnalyticsDataTracker.currentSectionFrontAnalyticsData)
        // Pops through the shared presenter. When no presenter is set, the reader stays open even
        // though the close was already reported.
        Provider.libraryFragmentPresenter.value?.popFragment(this)
    }

    @SuppressLint("SetTextI18n")
    private fun updateTitle(position: Int) {
        val title = titleFromSection(position, newsFullArticlesProvider) ?: localeContext.getString(R.string.ui_default_news_section_title)
        val pageCount = newsPagerAdapter?.pageCount ?: 0

        // Counter example: position 2 of 7 pages shows "3 / 7". With a single page, the counter
        // gives way to the title rules.
        if (showArticleCounter && pageCount > 1) {
            titleView?.text = "${position + 1} / ${pageCount}"
        } else {
            // The return ends updateTitle here, so the section title below is never applied when a
            // forced back title exists.
            forcedBackTitle?.also {
                titleView?.text = it
                return
            }

            // A missing section title falls back to the localized default section name. That
            // default is used only in this branch.
            titleView?.text = if (newsArticlesDisplayConfiguration.articleCloseMode == ArticleCloseMode.SECTION_NAME && !modal) {
                title
            } else {
                ""
            }
        }
    }

    // Does nothing when the asset pack has no sign-in screen or there is no view. The new
    // presenter replaces any presenter already held in the field.
    private fun openSignIn(params: Map<String, String>) {
        val signInFile = newsPaywallHtmlProvider.signInScreenFile ?: return
        val container = overlayContainer ?: return

        // The port lets the overlay's HTML reach the local article server. The access lambda
        // reports the state of whichever article is current when the overlay asks.
        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            httpServer?.getListeningPort(), newsPaywallHtmlProvider, signInFile, container, paywall, paywallIapContext,
            { articleAccess(currentArticle) },
            PurchaseFlowType.PURCHASE_FLOW_CONTEXT_SIGN_IN.value
        ).also {
            it.listener = this
            it.presentView(currentArticle, PurchaseFlowViewPresenter.InjectionContext(null, params))
        }
    }

    // Same flow as openSignIn, but it uses the register screen and the register context value.
    private fun showRegister(params: Map<String, String>) {
        val registerFile = newsPaywallHtmlProvider.registerFile ?: return
        val container = overlayContainer ?: return

        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            httpServer?.getListeningPort(), newsPaywallHtmlProvider, registerFile, container, paywall, paywallIapContext,
            { articleAccess(currentArticle) },
            PurchaseFlowType.PURCHASE_FLOW_CONTEXT_REGISTER.value
        ).also {
            it.listener = this
            it.presentView(currentArticle, PurchaseFlowViewPresenter.InjectionContext(null, params))
        }
    }

    // A null strip text means no meter is shown, and the toolbar returns to action bar height.
    // Otherwise the toolbar grows by the strip height, and both texts are set.
    private fun updateMeterStrip(meterStripText: String?, meterStripGetAccessText: String?) {
        if (meterStripText != null) {
            val meterStripHeight = resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height)
            setToolbarAdditionalHeight(meterStripHeight)
            paywallMeterStripView?.text = meterStripText
            paywallMeterStripView?.getAccessText = meterStripGetAccessText
        } else {
            setToolbarAdditionalHeight(0)
        }
    }

    // Shows the paywall overlay for an article when the view model supplies a file. Unlike the
    // other overlays, its access lambda is bound to the given article rather than to
    // currentArticle.
    private fun updatePaywallScreen(file: File?, article: NewsArticle) {
        val container = overlayContainer ?: return
        // Returns while any presenter is showing, so repeated paywall state callbacks do not stack
        // overlays or replace an open sign-in or purchase flow.
        purchaseFlowViewPresenter?.also { return }

        if (file != null) {
            purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
                httpServer?.getListeningPort(), newsPaywallHtmlProvider, file, container, paywall, paywallIapContext, { articleAccess(article) },
                PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL.value
            ).also {
                it.listener = this
                it.presentView(currentArticle)
            }
        }
    }

    // The order is overlay screen, then meter strip, then the adapter's page views. All three read
    // the paywall state of the same article at nearly the same moment.
    private fun updatePaywall(article: NewsArticle) {
        val viewModel = paywallViewModelProvider.viewModel(article)

        updatePaywallScreen(viewModel.paywallFile, article)
        updateMeterStrip(viewModel.meterStripText, viewModel.meterStripGetAccessText)
        newsPagerAdapter?.modifyViewsIfNeededByPaywall()
    }

    // Lets the adapter's pages ask for the same per-article view model that the fragment uses for
    // its own toolbar and overlays.
    override fun paywallViewModel(article: NewsArticle): ViewModel {
        return paywallViewModelProvider.viewModel(article)
    }

    // Moves the front page to the tab that contains the current article. It does nothing when
    // disabled, when no page has appeared, or when the provider has no tab for that article.
    private fun updateFrontTabTracker() {
        if (isUpdatingFrontTabTrackerEnabled) {
            currentArticle?.let { article ->
                newsFullArticlesProvider.tabIdForArticle(article)?.also {
                    frontTabTracker?.frontTabChangedToTab(it)
                }
            }
        }
    }

    // Sends the full page-view event, using the section for the page index and the paywall counts
    // at the time of sending, or 0 and false when there is no paywall.
    private fun analyticsSendOnNavigatedToPage(article: NewsArticle, articleIndex: Int) {
        eventListener.onNavigatedToPage(
            article = article,
            navigationSource = navigationSource,
            gesture = navigationGesture,
            section = sectionNameForPageIndex(articleIndex, newsFullArticlesProvider),
            paymeterRemainingCount = paywall?.numberOfRemainingFreeArticles ?: 0,
            paymeterConsumedCount = paywall?.numberOfUsedFreeArticles ?: 0,
            paymeterFreeArticlesForPeriod = paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paymeterConsumed = paywall?.paymeterConsumedByArticle(article) ?: false,
        )
    }

    // Swiper Delegate

    override fun onPageDidAppear(index: Int) {
        // currentArticle is updated first because updateTitle, updateShareButtonVisibility and
        // updatePaywall all read it.
        screenTracker.currentScreenChanged("ArticlePageSwipe")

        // An index the list cannot serve leaves currentArticle null, and the paywall and analytics
        // steps below are then skipped.
        currentArticle = articleAtIndex(index)
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(index)?.didAppear()

        toolbarScrollIndicator?.setCurrentStep(index)

        updateTitle(index)

        updateShareButtonVisibility()

        currentArticle?.also {
            updatePaywall(it)
        }

        // Pages hidden behind a meter or paywall overlay only log an overlay view. The full
        // page-view event for them is sent later by newsPaywallDidChangeAccessState, once metered
        // access has been granted.
        currentArticle?.also { article ->
            val paywallViewModel = paywallViewModelProvider.viewModel(article)
            val isArticleBlocked = paywallViewModel.meterOverlayFile != null || paywallViewModel.paywallOverlayFile != null
            val isArticlePaywalled = paywallViewModel.paywallFile != null
            if (isArticleBlocked || isArticlePaywalled) {
                eventListener.onNavigatedToPageWithOverlay(article)
            } else {
                analyticsSendOnNavigatedToPage(article, index)
            }
            previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(article.analyticsData)
        }

        // From here on, analytics describe navigation inside the reader. Any access request still
        // pending from the previous page is forgotten.
        navigationSource = PageViewEventNavigationSource.ARTICLE
        analyticsRequestedAccessForArticle = null
    }

    override fun onPageDidDisappear(num: Int) {
        // Lets the page's web view wrapper know it left the screen, as the counterpart of
        // didAppear in onPageDidAppear.
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(num)?.didDisappear()
    }

    override fun onPan(percent: Float, currentIdx: Int, offset: Int) {
        // A rising percent counts as a left swipe and a falling one as a right swipe. Zero leaves
        // the last gesture unchanged but is still stored as previousPercent.
        if (percent > 0) {
            navigationGesture = if (previousPercent < percent) {
                Gesture.LEFT_SWIPE
            } else {
                Gesture.RIGHT_SWIPE
            }
        }

        previousPercent = percent
        // For example, percent 0.25 gives reversePercent 0.75, and realPercent stays at 0.25.
        val reversePercent = 1 - percent
        val realPercent: Float = 1 - (1 - percent)

        // scrollingLeft and scrollingRight cover panning past the edges of the swiper's index
        // range. Every other pan keeps the toolbar at y 0.
        val scrollingLeft = currentIdx == -1 && offset != 0
        val scrollingRight = (offset == -1) && (currentIdx != (newsPagerAdapter?.pageCount ?: 0) - 1)
        val fade = !(scrollingLeft || scrollingRight)

        if (scrollingLeft) {
            // The toolbar slides up as the pan progresses. With a height of 120 and percent 0.25
            // it sits at y -90 when scrolling left and at y -30 when scrolling right.
            toolbarScrollIndicator?.y = -(toolbarScrollIndicator!!.height * reversePercent)
        }
        if (scrollingRight) {
            toolbarScrollIndicator?.y = -(toolbarScrollIndicator!!.height * realPercent)
        }
        if (fade) {
            toolbarScrollIndicator?.y = 0F
        }

        // The indicator's progress bar follows every pan, whichever of the three cases above
        // applied.
        toolbarScrollIndicator?.setScrollIndicatorProgress(percent, currentIdx, offset)
    }

    // NewsPaywallArticleAccessStateListener

    override fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID) {
        // Any access change refreshes the overlays and strip for the page on screen, even when the
        // change concerns another article.
        currentArticle?.let { updatePaywall(it) }
        analyticsRequestedAccessForArticle?.let {
            if (it.uuid() == article && currentArticle == it) {
                // The deferred page view is sent only if the granted article is the one this
                // fragment asked for and is still on screen. When there is no swiper view, return
                // leaves the method before the reset below.
                analyticsSendOnNavigatedToPage(it, swiperView?.currentPageIndex ?: return)
            }
        }
        // Clearing this means one access request produces at most one deferred page-view event.
        analyticsRequestedAccessForArticle = null
    }

    // NewsPaywallStateListener

    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        // A general paywall change, such as a login or a purchase, redraws the paywall for the
        // current page and drops any pending access request.
        currentArticle?.let { updatePaywall(it) }
        analyticsRequestedAccessForArticle = null
    }

    // NewsPagerAdapter.WebViewListener

    override fun photoGalleryUrlIntercepted(url: String, article: NewsArticle): Boolean {
        // An on-demand article may hold only a summary. Its full copy from the server is used when
        // available, so that its photo galleries can be searched.
        var articleWithContent = article
        if (articleWithContent.isOnDemandArticle()) {
            httpServer?.getFullArticle(article)?.let {
                articleWithContent = it
            }
        }

        val photos = photoGalleryFromUrl(url, articleWithContent)

        // Returns false when no gallery contains a photo matching the URL. Otherwise the index
        // points at that photo within its own gallery.
        val imageToStartIndex = photos?.indexOfFirst { it.matchesUrl(url) } ?: return false

        // Downloads are started before the gallery opens, so photos that are not local yet can
        // arrive while it shows.
        startLoadingGalleryPhotos(articleWithContent)
        openGallery(photos, imageToStartIndex, articleWithContent)

        return true
    }

    override fun onLinkClicked(url: String, article: NewsArticle) {
        // Without a context or a root view, the click is ignored, even for analytics.
        val context = context ?: return
        val rootView = view ?: return

        onLinkClickedFromArticle(url, article)

        // With a universal link opener, a loading indicator is shown while it tries. Without one,
        // the URL goes straight to the external opener.
        val ulo: IUniversalLinkOpener? = Provider.universalLinkOpener.value
        ulo?.let {
            val indicator: View? = rootView.findViewById(R.id.loadContentFromLinkIndicator)
            indicator?.visibility = View.VISIBLE

            // The callback hides the indicator, and when the attempt fails the URL opens
            // externally.
            val selectionResult = ulo.tryToOpenUniversalLink(url) { success ->
                rootView.findViewById<View>(R.id.loadContentFromLinkIndicator)?.visibility = View.GONE
                if (!success) {
                    CommonIntentLauncher.openUrl(url, context)
                }
            }
            // A null result or NOT_HANDLED also opens the URL externally, in addition to whatever
            // the callback later does.
            if (selectionResult == null) {
                CommonIntentLauncher.openUrl(url, context)
            }

            if (selectionResult == SelectionItemAction.NOT_HANDLED) {
                CommonIntentLauncher.openUrl(url, context)
            }
            return
        }

        CommonIntentLauncher.openUrl(url, context)
    }

    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        // The equality check with a nullable receiver also covers a null paywall, and after it the
        // paywall can be used without safe calls.
        if (paywall?.accessStateForArticle(article) == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
            analyticsRequestedAccessForArticle = article

            // The listener is added before the request, so this fragment is already listening when
            // the request changes the article's access state.
            paywall.addArticleListener(this, article.uuid())
            paywall.requestMeteredAccessToArticle(article)

            // indexOf returns -1 when the article is not in the list. The section lookup then gets
            // page 0 and normally finds no section, which yields "".
            val news_article_index = newsFullArticlesProvider.articles.indexOf(article)
            onArticlePaymeterConsumed(
                article = article,
                navigationSource = navigationSource,
                gesture = navigationGesture,
                section = sectionNameForPageIndex(news_article_index, newsFullArticlesProvider),
                paymeterRemainingCount = paywall.numberOfRemainingFreeArticles,
                paymeterConsumedCount = paywall.numberOfUsedFreeArticles,
                paymeterFreeArticlesForPeriod = paywall.numberOfFreeArticlesForPeriod,
                paymeterConsumed = paywall.paymeterConsumedByArticle(article),
            )
        }
    }

    override fun onSetSwipingEnabled(enabled: Boolean) {
        // Lets a page turn swiping on or off, for example while its own content handles horizontal
        // gestures.
        swiperController?.setSwipeEnabled(enabled)
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Full-screen video needs an activity that can switch orientation. Any other host ignores
        // the request, and so does any custom view that is not a FrameLayout.
        val context = context as? OrientationControlActivity ?: return

        // The state is recorded before the view is added, so a back press from now on leaves the
        // video instead of closing the reader.
        if (view is FrameLayout) {
            isDisplayingVideoInFullscreen = true
            // A video wants to be shown
            videoViewContainer = view
            customViewCallback = callback
            // we add the video view to the frame layout defined in m_overlay_container
            overlayContainer?.addView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // The window becomes full screen, and rotation is freed until onHideCustomView
            // restores the defaults.
            context.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Allow video to be rotated while in this view
            context.enableFullOrientationSupport()
        }
    }

    override fun onHideCustomView() {
        val context = context as? OrientationControlActivity ?: return

        context.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The field is cleared before the callback runs, so a second hide triggered from inside
        // the callback does not notify the web view twice.
        val callback = customViewCallback
        customViewCallback = null
        callback?.onCustomViewHidden()

        // Remove the video player view
        overlayContainer?.removeView(videoViewContainer)

        // Back presses close the reader again from here on, and the default orientation is
        // restored last.
        isDisplayingVideoInFullscreen = false
        videoViewContainer = null
        context.setDefaultOrientationSupport()
    }

    // Purchase Flow View Presenter Listener

    override fun onCloseViewRequest() {
        // Disposes of the open overlay and frees the field, so updatePaywallScreen may show a
        // paywall again.
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    override fun onCloseButtonClicked() {
        // The boolean records whether the overlay was the paywall itself. Closing a paywall also
        // closes the reader, because the article behind it cannot be read, while closing any other
        // overlay keeps the reader open.
        val analyticsSectionName = purchaseFlowViewPresenter?.initialContext == PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL.value
        purchaseFlowViewPresenter?.dispose(!analyticsSectionName)
        purchaseFlowViewPresenter = null
        if (analyticsSectionName) {
            closeSwiper()
        }
    }

    override fun onStartPurchase(productIdentifier: String) {
        val product = paywallIapContext.productForIdentifier(productIdentifier) ?: return
        // Purchase errors are routed to the overlay currently shown, and the purchase starts only
        // when the identifier names a known product.
        paywallIapContext.purchaseErrorListener = purchaseFlowViewPresenter
        purchaseManager?.purchase(product)
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onOpenSignIn() {
        openSignIn(emptyMap())
    }

    override fun onSignInClicked() {
        // no need to do anything
    }

    override fun onRegisterClicked() {
        // no need to do anything
    }

    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        // The overlay is dismissed before the meter is reset, so the paywall state change that
        // follows can show a fresh overlay.
        paywall?.debug_resetMeter()
    }

    // Photo gallery logic

    private fun photoGalleryFromUrl(url: String, article: NewsArticle): List<NewsPhoto>? {
        // Returns the first gallery that has a photo matching the URL, scanning the galleries in
        // order, or null when none matches or the article has no galleries.
        article.photoGalleries?.forEach { photos ->
            photos.forEach { photo ->
                if (photo.matchesUrl(url)) {
                    return photos
                }
            }
        }

        return null
    }

    private fun startLoadingGalleryPhotos(article: NewsArticle) {
        if (article.isOnDemandArticle()) {
            return
        }

        // Both the photos needed by the HTML and the gallery photos are requested, with empty
        // completion callbacks. On-demand articles return earlier and skip this.
        newsFullArticlesProvider.articleContentProviderForArticle(article.uuid())?.also { contentProvider ->
            contentProvider.downloadAssetsForArticle(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML) {}
            contentProvider.downloadAssetsForArticle(article, NewsArticleAssetType.GALLERY_PHOTOS) {}
        }
    }

    private fun openGallery(photos: List<NewsPhoto>, photoToStartIndex: Int, article: NewsArticle) {
        // When offline, only photos with a local file can be shown, unless the article is on
        // demand. An empty result opens no gallery at all.
        val fullPhotos = if (networkStateProvider?.isInternetConnectionAvailable == true || article.isOnDemandArticle()) {
            photos
        } else {
            photos.filter { it.localName != null }
        }

        if (fullPhotos.isEmpty()) {
            return
        }

        val articleIdx = newsFullArticlesProvider.articles.indexOf(article)
        val photosParams = ArrayList(fullPhotos)
        // max clamps a negative start index to the first photo.
        val selectedPhotoIndex = max(0, photoToStartIndex)
        // The asset directory is null when the provider has no feed assets for this article.
        val assetDir = newsFullArticlesProvider.feedAssetDirForArticle(article.uuid())?.assetDirPathForArticle(
            article.uuid().toString()
        )

        // The gallery is pushed through the shared presenter with this article's section name and
        // "article" as its origin.
        PhotoGalleryFragment.newInstance(
            photosParams,
            selectedPhotoIndex,
            article,
            assetDir,
            sectionNameForPageIndex(articleIdx, newsFullArticlesProvider),
            "article"
        ).also {
            Provider.libraryFragmentPresenter.value?.pushFragment(it, "photo_gallery")
        }
    }

    private fun articleAccess(article: NewsArticle?): String {
        // Yields "unknown" when no paywall exists. Otherwise the paywall decides the value, and
        // the article passed in may be null.
        return paywall?.accessHtmlContextStateForArticle(article) ?: "unknown"
    }

    // Meter Paywall overlay

    override fun onPaywallMeterSignIn(params: Map<String, String>) {
        openSignIn(params)
    }

    override fun onPaywallMeterRegister(params: Map<String, String>) {
        showRegister(params)
    }

    override fun onPaywallMeterSubscribe(params: Map<String, String>) {
        // Opens the purchase overlay, unless the asset pack has no paywall screen or there is no
        // view. The get-access button of the meter strip also lands here.
        val paywallScreenFile = newsPaywallHtmlProvider.paywallScreenFile ?: return
        val container = overlayContainer ?: return

        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            httpServer?.getListeningPort(), newsPaywallHtmlProvider, paywallScreenFile, container, paywall, paywallIapContext,
            { articleAccess(currentArticle) },
            PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PURCHASE.value
        ).also {
            it.listener = this
            it.presentView(currentArticle, PurchaseFlowViewPresenter.InjectionContext(null, params))
        }
    }

    // The keys name the entries of the arguments Bundle. The factories below write them, and
    // onCreate and setStartPosition read them back.
    companion object {
        const val SOURCE_ARTICLE_ID = "source_article_id"
        const val SOURCE_ARTICLE_PUBLISHER_ID = "source_article_publisher_id"
        const val KEY_LOCAL_AD_SLOT_IDENTIFIER = "local_ad_slot_identifier"
        const val KEY_GLOBAL_AD_SLOT_IDENTIFIER = "global_ad_slot_identifier"
        const val SOURCE_FEED_URL = "source_feed_url"
        const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"
        const val NAVIGATION_SOURCE = "navigation_source"
        const val UNIVERSAL_LINK_PARSER_JS = "articles_link_id_extractor_js"
        const val UPDATE_FRONT_TAB = "update_front_tab"
        const val GROUP_ID = "group_id"
        const val MODAL = "modal"
        const val FORCED_BACK_TITLE = "forced_back_title"
        const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS =
            "all_access_entitlement_product_tags"
        const val ACCESS_ENTITLEMENTS = "access_entitlements"
        const val DYNAMIC_CONTENT_URL = "dynamic_content_url"

        // Finds the article index, falling back to looser matches and reporting when a fallback was needed.
        private fun articleIndex(
            sourceFeedUrl: String?,
            articles: List<NewsArticle>,
            articleUUID: UUID,
            filteredArticleUUID: Mutable<UUID>,
            articlePublisherId: String?,
        ): Int {
            // The search order is: UUID with the same feed, then publisher id with the same feed,
            // then UUID in any feed, then publisher id in any feed. Every fallback match after the
            // first sends an error report. The matched article's UUID goes into
            // filteredArticleUUID, and -1 means no match.
            if (sourceFeedUrl != null) {
                val indexByUUIDAndSource = articles.indexOfFirst {
                    it.uuid() == articleUUID && it.sourceFeedUrl == sourceFeedUrl
                }
                if (indexByUUIDAndSource != -1) {
                    filteredArticleUUID.value = articles[indexByUUIDAndSource].uuid()
                    return indexByUUIDAndSource
                }

                val indexByPublisherIdAndSource = articles.indexOfFirst {
                    it.publisherId == articlePublisherId && it.sourceFeedUrl == sourceFeedUrl
                }
                if (indexByPublisherIdAndSource != -1) {
                    RichieErrorReporting.sendErrorReport("Article not found when filtering by UUID and sourceUrl, but it was found filtering by publisherId and sourceUrl", "Extra info", mapOf(
                        "ARTICLE_UUID" to articleUUID,
                        "PUBLISHER_UUID" to articlePublisherId,
                        "SECTION_URL" to sourceFeedUrl
                    ))
                    filteredArticleUUID.value = articles[indexByPublisherIdAndSource].uuid()
                    return indexByPublisherIdAndSource
                }

                val indexByUUID = articles.indexOfFirst { it.uuid() == articleUUID }
                if (indexByUUID != -1) {
                    RichieErrorReporting.sendErrorReport("Article not found when filtering by UUID and sourceUrl OR by publisherId and sourceUrl, but it was found by UUID", "Extra info", mapOf(
                        "ARTICLE_UUID" to articleUUID,
                        "PUBLISHER_UUID" to articlePublisherId,
                        "SECTION_URL" to sourceFeedUrl
                    ))
                    filteredArticleUUID.value = articles[indexByUUID].uuid()
                    return indexByUUID
                }

                val indexByPublisherId = articles.indexOfFirst { it.publisherId == articlePublisherId }
                if (indexByPublisherId != -1) {
                    RichieErrorReporting.sendErrorReport("Article not found when filtering by UUID and sourceUrl OR by publisherId and sourceUrl OR by UUID, but it was found by publisherId", "Extra info", mapOf(
                        "ARTICLE_UUID" to articleUUID,
                        "PUBLISHER_UUID" to articlePublisherId,
                        "SECTION_URL" to sourceFeedUrl
                    ))
                    filteredArticleUUID.value = articles[indexByPublisherId].uuid()
                    return indexByPublisherId
                }
                return -1
            }

            // Without a source feed, a UUID match is the expected case and is not reported. Only
            // the publisher id fallback sends a report.
            val indexByUUID = articles.indexOfFirst { it.uuid() == articleUUID }
            if (indexByUUID != -1) {
                filteredArticleUUID.value = articles[indexByUUID].uuid()
                return indexByUUID
            }

            val indexByPublisherId = articles.indexOfFirst { it.publisherId == articlePublisherId }
            if (indexByPublisherId != -1) {
                RichieErrorReporting.sendErrorReport("Article not found when filtering by UUID, sourceUrl was null, but it was found by publisherId", "Extra info", mapOf(
                    "ARTICLE_UUID" to articleUUID,
                    "PUBLISHER_UUID" to articlePublisherId,
                    "SECTION_URL" to sourceFeedUrl
                ))
                filteredArticleUUID.value = articles[indexByPublisherId].uuid()
                return indexByPublisherId
            }
            return -1
        }

        private fun titleFromSection(position: Int, newsFullArticlesProvider: NewsFullArticlesProvider): String? {
            // Sections are matched by 1-based page number. With section pages 1, 4 and 9, position
            // 5 (page 6) picks the section starting at 4. A section with a null pageNumber never
            // matches.
            val section = newsFullArticlesProvider.sections.findLast { (it.pageNumber ?: Int.MAX_VALUE) <= position + 1 }
            return section?.title
        }

        private fun sectionNameForPageIndex(position: Int, newsFullArticlesProvider: NewsFullArticlesProvider): String {
            // A missing section becomes "", so analytics always receive a string.
            return titleFromSection(position, newsFullArticlesProvider).orEmpty()
        }

        /**
         * Decides whether and how the article can open in the swiper. It returns null after
         * showing a toast or dialog, or after handing the article to the remote opener. Otherwise
         * it returns a fragment with its arguments filled.
         */
        @JvmStatic
        private fun createFragment(
            context: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            globalAdsSlotId: String?,
            localeContext: LocaleContext,
            callbacks: SignInCallbacks?,
            navigationSource: PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?,
            groupId: String?,
            disableSwipe: Boolean,
            updateFrontTabTracker: Boolean,
            modal: Boolean,
            forcedBackTitle: String?,
            dynamicFeedContent: DynamicFeedContent?,
        ): NewsArticleFragment? {
            // Sign-in is offered in the dialog only to users who are not authenticated and for
            // whom login is enabled.
            fun showNoAccess() {
                val showSignIn = !userProfile.isAuthenticated() && userProfile.isUserLoginEnabled()
                val noNewsAccessPaywallConfiguration = userProfile.getAppConfig()
                    ?.paywallConfiguration
                    ?.paywallDisplayConfiguration
                    ?.noNewsAccessPaywallConfiguration
                showNoNewsAccessPaywallAlert(context, localeContext, noNewsAccessPaywallConfiguration, showSignIn, callbacks)
            }

            // External-URL articles cannot load offline, so the user is told and nothing opens.
            if (!NetworkStateProvider(context).isInternetConnectionAvailable && article.shouldBeLoadedFromExternalUrl()) {
                Toast.makeText(
                    context,
                    LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG
                ).show()
                return null
            }

            // Swiping is disabled when either the article or the caller asks for it.
            var disableSwipeVar = article.swipeDisabled || disableSwipe

            if (paywall != null) {
                val accessState = paywall.accessStateForArticle(article)
                // && binds tighter than ||, so this reads (no full access and metered) or
                // premium-needed. A NEEDS_PREMIUM_ACCESS article enters this branch even for users
                // with full access.
                if (
                    !newsAccess.userHasAccessToFullArticles &&
                    accessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL ||
                    accessState == NewsArticleAccessState.NEEDS_PREMIUM_ACCESS
                ) {
                    // The meter is consumed here, before the fragment exists, and its analytics
                    // event is sent only in that metered case.
                    if (accessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                        paywall.requestMeteredAccessToArticle(article)
                    }

                    // For the analytics section, a temporary provider is built just to find the
                    // article's page. Dynamic feeds report the fixed section "dynamic" instead.
                    val analyticsSectionName = if (dynamicFeedContent != null) {
                        "dynamic"
                    } else {
                        val provider = NewsArticlesSwiperContentProviderFactoryHolder.newsFullArticleProviderFactory(context, groupId, disableSwipeVar, article.uuid())
                        val articleIdx = articleIndex(
                            sourceFeedUrl = article.sourceFeedUrl,
                            articles = provider.articles,
                            articleUUID = article.uuid(),
                            filteredArticleUUID = Mutable(article.uuid()),
                            articlePublisherId = article.publisherId,
                        )
                        sectionNameForPageIndex(articleIdx, provider)
                    }

                    if (accessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                        onArticlePaymeterConsumed(
                            article = article,
                            navigationSource = navigationSource,
                            gesture = Gesture.TAP,
                            section = analyticsSectionName,
                            paymeterRemainingCount = paywall.numberOfRemainingFreeArticles,
                            paymeterConsumedCount = paywall.numberOfUsedFreeArticles,
                            paymeterFreeArticlesForPeriod = paywall.numberOfFreeArticlesForPeriod,
                            paymeterConsumed = paywall.paymeterConsumedByArticle(article),
                        )
                    }

                } else if (paywall.accessStateForArticle(article) == NewsArticleAccessState.NO_ACCESS) {
                    // An article the paywall marks as NO_ACCESS shows the no-access dialog and
                    // never opens.
                    showNoAccess()
                    return null
                }
            } else if (article.meteredPaywallAccessType == NewsArticle.MeteredPaywallAccess.FREE && !newsAccess.userHasAccessToFullArticles) {
                // Without a paywall, a FREE metered article can still be read, but swiping is
                // disabled, so it is the only one the user sees.
                disableSwipeVar = true
            } else if (!newsAccess.userHasAccessToFullArticles) {
                // Without a paywall and without full access, any other article is refused.
                showNoAccess()
                return null
            }


            // Starts as the requested UUID. articleIndex may replace it with the UUID of the
            // article actually matched, and that UUID is what SOURCE_ARTICLE_ID receives.
            val updatedGroupId = Mutable(article.uuid())

            if (dynamicFeedContent != null) {
                // Registers the dynamic provider before the fragment exists, so onCreate can find
                // it. onDestroy removes it.
                NewsArticlesSwiperContentProviderFactoryHolder.addDynamicFeed(
                    dynamicFeedContent.feedUrl,
                    dynamicFeedContent.feedProvider
                )
            } else {
                // The swiper needs a group to build its provider, so a missing group is reported
                // and the article is handed to the remote opener instead.
                if (groupId == null) {
                    // Without a group id the article is opened through the NewsArticleOpener instead.
                    Provider.newsArticleOpenerFactory.value?.let { articleOpenerFactory ->
                        articleOpenerFactory.newArticleOpener()?.let { articleOpener ->
                            articleOpener.openRemoteArticle(article) {}
                        }
                    }
                    RichieErrorReporting.sendErrorReport("Trying to open article in the swiper with no groupId.", "Extra info", mapOf(
                        "ARTICLE_UUID" to article.uuid(),
                        "PUBLISHER_UUID" to article.publisherId,
                        "SECTION_URL" to article.sourceFeedUrl
                    ))
                    return null
                }

                // The factory is first updated for this article and swipe setting. The provider it
                // returns for the group is then searched for the article.
                val contentProvider = NewsArticlesSwiperContentProviderFactoryHolder
                    .apply {
                        updateFactoryForArticles(context, disableSwipeVar, article.uuid())
                    }.articleProviderFactory
                    ?.invoke(groupId) as NewsFullArticlesFeedProvider
                // The search runs here too, so a missing article is caught before a fragment is
                // created.
                val articleIdx = articleIndex(
                    sourceFeedUrl = article.sourceFeedUrl,
                    articles = contentProvider.articles,
                    articleUUID = article.uuid(),
                    filteredArticleUUID = updatedGroupId,
                    articlePublisherId = article.publisherId,
                )
                // When the article is missing from the group's provider, the article is reported
                // and opened remotely. The report shows whether its publisher id exists among the
                // articles the filter excluded.
                if (articleIdx < 0) {
                    val publisherIdsWhenFiltering = contentProvider.articles.map { it.publisherId }
                    val publisherIdsWithoutFiltering = contentProvider.allArticles?.map { it.publisherId } ?: emptyList()
                    val articleWithPublisherIdWasInTheExcludedOnes = publisherIdsWithoutFiltering.contains(article.publisherId)
                    RichieErrorReporting.sendErrorReport("Trying to open article that is not in our NewsFullArticlesProvider, falling back to remote mode. Reduced context.", "Extra info", mapOf(
                        "ARTICLE_UUID" to article.uuid(),
                        "PUBLISHER_UUID" to article.publisherId,
                        "SECTION_URL" to article.sourceFeedUrl,
                        "NUM_PUBLISHER_IDS" to publisherIdsWhenFiltering.size,
                        "NUM_PUBLISHER_IDS_NO_EXCLUDE" to publisherIdsWithoutFiltering.size,
                        "NUM_FEEDS_WITHOUT_LAST_UPDATE" to contentProvider.numFeedsWithoutLastFeedUpdate,
                        "NUM_FEEDS_IN_THE_FACTORY" to contentProvider.numTotalFeeds,
                        "PUBLISHER_ID_WAS_IN_THE_EXCLUDED_ARTICLES" to articleWithPublisherIdWasInTheExcludedOnes,
                        "GROUP_ID" to groupId,
                        "NUM_ACTIVE_FEEDS" to contentProvider.activeTabs.size,
                        "NUM_FEED_URLS" to contentProvider.activeFeedUrls.size
                    ))
                    // A second report repeats the first and adds the full publisher id lists.
                    RichieErrorReporting.sendErrorReport("Trying to open article that is not in our NewsFullArticlesProvider, falling back to remote mode.", "Extra info", mapOf(
                        "ARTICLE_UUID" to article.uuid(),
                        "PUBLISHER_UUID" to article.publisherId,
                        "SECTION_URL" to article.sourceFeedUrl,
                        "PUBLISHER_IDS" to publisherIdsWhenFiltering,
                        "NUM_PUBLISHER_IDS" to publisherIdsWhenFiltering.size,
                        "PUBLISHER_IDS_NO_EXCLUDE" to publisherIdsWithoutFiltering,
                        "NUM_PUBLISHER_IDS_NO_EXCLUDE" to publisherIdsWithoutFiltering.size,
                        "NUM_FEEDS_WITHOUT_LAST_UPDATE" to contentProvider.numFeedsWithoutLastFeedUpdate,
                        "NUM_FEEDS_IN_THE_FACTORY" to contentProvider.numTotalFeeds,
                        "PUBLISHER_ID_WAS_IN_THE_EXCLUDED_ARTICLES" to articleWithPublisherIdWasInTheExcludedOnes,
                        "GROUP_ID" to groupId,
                        "NUM_ACTIVE_FEEDS" to contentProvider.activeTabs.size,
                        "NUM_FEED_URLS" to contentProvider.activeFeedUrls.size
                    ))
                    // The remote opener takes over whenever one is available. Either way, null
                    // tells the caller that no fragment was made.
                    Provider.newsArticleOpenerFactory.value?.let { articleOpenerFactory ->
                        articleOpenerFactory.newArticleOpener()?.let { articleOpener ->
                            articleOpener.openRemoteArticle(article) {}
                        }
                    }
                    return null
                }
            }

            val arguments = Bundle()
            // The UUID of the article actually matched is stored, so setStartPosition finds it on
            // its first search step.
            arguments.putString(SOURCE_ARTICLE_ID, updatedGroupId.value.toString())
            arguments.putString(SOURCE_ARTICLE_PUBLISHER_ID, article.publisherId)
            arguments.putString(SOURCE_FEED_URL, article.sourceFeedUrl)
            arguments.putParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, newsArticlesDisplayConfiguration)
            arguments.putSerializable(NAVIGATION_SOURCE, navigationSource)
            // The caller's global slot id is stored under the local key, which onCreate prefers
            // over KEY_GLOBAL_AD_SLOT_IDENTIFIER.
            arguments.putString(KEY_LOCAL_AD_SLOT_IDENTIFIER, globalAdsSlotId)
            arguments.putBoolean(UPDATE_FRONT_TAB, updateFrontTabTracker)
            arguments.putString(GROUP_ID, groupId)
            arguments.putBoolean(MODAL, modal)
            arguments.putString(FORCED_BACK_TITLE, forcedBackTitle)

            userProfile.getAppConfig()?.newsConfig?.universalLinkParserJs?.let {
                arguments.putString(UNIVERSAL_LINK_PARSER_JS, it)
            }

            newsAccess.accessEntitlements?.let {
                arguments.putStringArray(ACCESS_ENTITLEMENTS, it.toTypedArray())
            }

            // Writes null when there is no dynamic feed, and onCreate then falls back to the group
            // factory.
            arguments.putString(DYNAMIC_CONTENT_URL, dynamicFeedContent?.feedUrl)

            val fragment = NewsArticleFragment()
            fragment.arguments = arguments
            return fragment
        }

        @JvmStatic
        private fun createFragmentForRemoteArticle(
            context: Activity,
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventNavigationSource,
            updateFrontTabTracker: Boolean,
            userProfile: UserProfile,
            accessEntitlements: List<String>?,
        ): Fragment? {
            // Remote articles always need the network, so offline users get a toast and no
            // fragment.
            if (!NetworkStateProvider(context).isInternetConnectionAvailable) {
                Toast.makeText(
                    context,
                    LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG
                ).show()
                return null
            }

            val arguments = Bundle()
            arguments.putString(SOURCE_ARTICLE_ID, article.uuid().toString())
            arguments.putString(SOURCE_ARTICLE_PUBLISHER_ID, article.publisherId)
            arguments.putParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, newsArticlesDisplayConfiguration)
            arguments.putSerializable(NAVIGATION_SOURCE, navigationSource)
            arguments.putBoolean(UPDATE_FRONT_TAB, updateFrontTabTracker)
            // Remote readers are always modal and carry no group id or source feed URL, so
            // onCreate asks the factory with a null group id.
            arguments.putBoolean(MODAL, true)
            userProfile.getAppConfig()?.newsConfig?.universalLinkParserJs?.let {
                arguments.putString(UNIVERSAL_LINK_PARSER_JS, it)
            }

            // Entitlements are stored only when given, and the fragment then reads null for them.
            if (accessEntitlements != null) {
                arguments.putStringArray(ACCESS_ENTITLEMENTS, accessEntitlements.toTypedArray())
            }

            val fragment = NewsArticleFragment()
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Tries to open a news article in the article swiper.
         *
         * @param newsAccess
         * This object determines if the user will see a paywalled article or not.
         * @param updateFrontTabTracker
         * When true, we'll notify the [FrontTabTracker] about changes in the selected tab as
         * the user pages on the article.
         * @return
         * True if the article fragment was created and pushed, false otherwise.
         */
        @JvmStatic
        fun pushNewsArticleFragment(
            activity: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            globalAdsSlotId: String?,
            localeContext: LocaleContext,
            callbacks: SignInCallbacks?,
            navigationSource: PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?,
            groupId: String?,
            disableSwipe: Boolean = false,
            updateFrontTabTracker: Boolean = true,
            modal: Boolean = false,
            forcedBackTitle: String? = null,
            dynamicFeedContent: DynamicFeedContent? = null,
        ): Boolean {
            // A null result means the user was already informed or redirected, and the caller
            // receives false.
            val fragment = createFragment(
                activity,
                newsAccess,
                userProfile,
                newsArticlesDisplayConfiguration,
                globalAdsSlotId,
                localeContext,
                callbacks,
                navigationSource,
                article,
                paywall,
                groupId,
                disableSwipe,
                updateFrontTabTracker,
                modal,
                forcedBackTitle,
                dynamicFeedContent,
            ) ?: return false
            // Returns true once a fragment was created, even when no presenter is set to push it.
            Provider.libraryFragmentPresenter.value?.pushFragment(fragment, "NewsArticleFragment")
            return true
        }

        /**
         * Tries to open a remote news article.
         *
         * @param article
         * The article that we want to open.
         * @param newsArticlesDisplayConfiguration
         * The display configuration.
         * @param navigationSource
         * The source of the previous navigation, used for analytics.
         * @return
         * True if the article fragment was created and pushed, false otherwise.
         */
        @JvmStatic
        fun pushNewsArticleFragmentForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventNavigationSource,
            updateFrontTabTracker: Boolean,
            userProfile: UserProfile,
            accessEntitlements: List<String>?,
        ): Boolean {
            // Creating the fragment only checks the network. The factory update below runs after
            // that check.
            val fragment = createFragmentForRemoteArticle(
                activity,
                article,
                newsArticlesDisplayConfiguration,
                navigationSource,
                updateFrontTabTracker,
                userProfile,
                accessEntitlements,
            ) ?: return false

            // The factory is updated before the push, and so before the fragment's onCreate, which
            // builds its provider from articleProviderFactory with a null group id.
            NewsArticlesSwiperContentProviderFactoryHolder.updateFactoryForRemoteArticle(article)
            Provider.libraryFragmentPresenter.value?.pushFragment(fragment, "NewsArticleFragment")

            return true
        }
    }
}
