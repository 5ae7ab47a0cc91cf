/*
 * Opens one news article inside the library's fragment stack, after the companion object decides
 * whether it may be opened at all. pushArticleFragment runs a network check and then a paywall
 * check. Only then does it build a fragment whose arguments carry the article, section, navigation
 * source and display configuration, and push it through the library fragment presenter. When the
 * view is created, the fragment reads those arguments back, builds a NewsArticleReaderController
 * around the layout's containers, wires the top bar and a shared dismiss path, and then loads the
 * article. Rx subscriptions live in one CompositeDisposable that is cleared with the view and
 * disposed with the fragment.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import fi.joroistenlehti.R
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticle.MeteredPaywallAccess
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.analytics.onArticlePaymeterConsumed
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.NEEDS_PREMIUM_ACCESS
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.NO_ACCESS
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.rxjava.disposables.CompositeDisposable

public class NewsArticleReaderFragment : Fragment() {

    /**
     * Set at the end of onViewCreated; an older controller from an earlier view is destroyed
     * before being replaced, and the field is nulled in onDestroy.
     */
    private var newsArticleReaderController: NewsArticleReaderController? = null

    /**
     * Stays null when UserProfile.newInstance returns null, which makes onViewCreated stop before
     * building anything.
     */
    private var userProfile: UserProfile? = null

    private val screenTracker = ScreenTrackerHolder.screenTracker

    /**
     * Holds the paywall close subscription, the saved-articles subscription and the miniplayer
     * disposables, so none of them outlives the view that created it.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Resolved once when the fragment is constructed; when null, the Bookmark item is left out and
     * its toggle is never reachable.
     */
    public val savedArticlesService: SavedArticlesService? = Provider.savedArticlesService.get()?.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no profile can be created, userProfile stays null and the reader is never built,
        // because onViewCreated returns early without a profile.
        val userProfile = UserProfile.newInstance(requireContext()) ?: return
        this.userProfile = userProfile
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.m_news_article_reader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments, or with no article or profile in them, the inflated layout is left
        // empty and no controller exists.
        arguments?.let { arguments ->
            val article = arguments.getParcelable<NewsArticle>(ARTICLE) ?: return
            val userProfile = userProfile ?: return
            val section = arguments.getString(SECTION)
            val topBarConfig = userProfile?.appConfig?.topBarConfig ?: TopBarConfig.defaultConfig
            // A missing display configuration throws, unlike a missing article, which returns
            // silently.
            val newsArticlesDisplayConfiguration =
                arguments.getParcelable<NewsArticlesDisplayConfiguration>(KEY_NEWS_DISPLAY_CONFIGURATION)
                    ?: throw IllegalStateException("articlesDisplayConfiguration is null")

            // The cast throws if the key is absent or holds another type, so callers must go
            // through createFragment.
            val source =
                arguments.getSerializable(NAVIGATION_SOURCE) as PageViewEventListener.PageViewEventNavigationSource

            val activity = requireActivity()

            val paymeterContainer =
                view.findViewById<ViewGroup>(R.id.m_paymeter_container)
            val overlayContainer = view.findViewById<ViewGroup>(R.id.m_overlay_container)

            // A missing section is passed on as an empty string, as it is again in the close
            // analytics below.
            val newsArticleReaderController = NewsArticleReaderController(
                context = activity,
                view = view,
                meterContainerView = paymeterContainer,
                overlayContainer = overlayContainer,
                article = article,
                section ?: "",
                navigationSource = source,
                userProfile = userProfile,
                newsArticlesDisplayConfiguration = newsArticlesDisplayConfiguration
            )

            // Shared by the paywall controller's close events and the top bar's close action. It
            // marks the screen change, restores the previous section front's analytics data,
            // reports the close with paymeter counts, and pops this fragment. With no paywall
            // every count is reported as 0 and paymeterConsumed as false.
            val dismiss: () -> Unit = {
                screenTracker.currentScreenChanged("CloseArticleSwiper")
                newsArticleReaderController.previousAnalyticsDataTracker?.run {
                    userDidNavigateToScreenWithAnalyticsData(currentSectionFrontAnalyticsData)
                }
                onArticlesViewClosed(
                    article = article,
                    navigationSource = source,
                    gesture = Gesture.TAP,
                    section = section ?: "",
                    paymeterRemainingCount = newsArticleReaderController.paywallController.paywall?.numberOfRemainingFreeArticles
                        ?: 0,
                    paymeterConsumedCount = newsArticleReaderController.paywallController.paywall?.numberOfUsedFreeArticles
                        ?: 0,
                    paymeterFreeArticlesForPeriod = newsArticleReaderController.paywallController.paywall?.numberOfFreeArticlesForPeriod
                        ?: 0,
                    paymeterConsumed = newsArticleReaderController.paywallController.paywall?.paymeterConsumedByArticle(
                        article
                    ) ?: false
                )
                Provider.libraryFragmentPresenter.value?.popFragment(this@NewsArticleReaderFragment)

            }
            // Any close request from the paywall controller goes through the same dismiss path as
            // a tap on the top bar.
            newsArticleReaderController.paywallController.closeListener
                .subscribe { dismiss() }
                .disposeIn(disposeBag)

            // Local so that it can capture article, activity and view; it is called once now and
            // again on every saved-articles emission.
            fun configureTopBar() {

                // The keys must match the strings placed in leftItems and rightItems, or the top
                // bar has no action for that item.
                val topbarItemProviders: Map<String, () -> Unit> = mapOf(
                    "Share" to { share(article, activity) },
                    "Bookmark" to {
                        savedArticlesService?.toggleArticle(article.publisherId)
                    })

                val leftItems = mutableListOf<String>()
                // Share is offered only when the article has a share link URL.
                if (article.shareLinkUrl != null) {
                    leftItems.add("Share")
                }
                savedArticlesService?.let {
                    leftItems.add("Bookmark")
                }

                // True only when the service's current list contains this article's publisherId; a
                // missing service or a null list counts as not bookmarked.
                val isBookmarked = savedArticlesService?.articles?.value?.contains(article.publisherId) ?: false
                val rightItems = mapOf("Bookmark" to isBookmarked)

                val topBar = setupTopBarInView(view, topBarConfig, leftItems, rightItems, topbarItemProviders, dismiss)
                // Each rebuild adds another miniplayer disposable to the bag.
                manageMiniplayer(topBar, userProfile?.appConfig?.miniplayerConfig).disposeIn(disposeBag)
            }

            configureTopBar()
            // Rebuild the top bar when saved articles change so the bookmark state stays current
            savedArticlesService?.articles?.subscribe {
                configureTopBar()
            }?.disposeIn(disposeBag)

            // If the layout has no article container, the web view is simply not attached.
            view.findViewById<FrameLayout>(R.id.m_article_container)
                ?.addView(newsArticleReaderController.webViewWrapper.containerView)

            // Runs after the close listener and the top bar are wired, so events that arrive
            // during loading already have handlers.
            newsArticleReaderController.load()

            // Covers a view recreated while the fragment survives: the earlier controller is
            // destroyed before this one takes its place.
            this.newsArticleReaderController?.onDestroy()
            this.newsArticleReaderController = newsArticleReaderController
        }
    }

    override fun onPause() {
        super.onPause()
        newsArticleReaderController?.onPause()
    }

    /**
     * Destroys the controller and then disposes the bag, so no subscription can call into a
     * destroyed controller.
     */
    override fun onDestroy() {
        super.onDestroy()
        newsArticleReaderController?.onDestroy()
        newsArticleReaderController = null
        disposeBag.dispose()
    }

    /**
     * Clears, rather than disposes, so that the bag can accept new subscriptions if onViewCreated
     * runs again for a new view.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    public companion object {

        /**
         * These keys tie createFragment, which writes the bundle, to onViewCreated, which reads
         * it.
         */
        private const val ARTICLE = "ARTICLE"
        private const val SECTION = "SECTION"
        private const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"
        private const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"

        /**
         * Returns false, and pushes nothing, when the network or paywall check blocks the article;
         * otherwise it pushes the fragment and returns true.
         */
        public fun pushArticleFragment(
            activity: Activity,
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration,
            section: String,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            paywallContext: PaywallContext?
        ): Boolean {

            // The network check comes first, so an article blocked offline never reaches the
            // paywall check and never consumes a metered read.
            if (!checkNetwork(activity, article)) return false

            if (!checkPaywall(article, activity, paywallContext, section)) return false

            val fragment =
                createFragment(article, newsArticlesDisplayConfiguration, section, navigationSource)

            Provider.libraryFragmentPresenter.value?.pushFragment(fragment, "NewNewsArticleFragment")

            return true
        }

        private fun checkNetwork(activity: Activity, article: NewsArticle): Boolean {
            // Blocks only when there is no connection and the article must load from an external
            // URL; other articles open offline.
            val networkStateProvider = NetworkStateProvider(activity)
            if (!networkStateProvider.isInternetConnectionAvailable && article.shouldBeLoadedFromExternalUrl()) {
                Toast.makeText(
                    activity, LocaleContextHolder.localeContext.getString(
                        R.string.ui_article_not_available_in_offline_mode
                    ), Toast.LENGTH_LONG
                ).show()
                return false
            }
            return true
        }

        private fun checkPaywall(
            article: NewsArticle, activity: Activity, paywallContext: PaywallContext?, section: String
        ): Boolean {
            // A null paywall context means no paywall gating at all.
            paywallContext ?: return true

            // Example: a user without full access and an article in state
            // CAN_BE_ACCESSED_VIA_METERED_PAYWALL triggers a metered access request and a
            // paymeter-consumed event, and the article opens. NEEDS_PREMIUM_ACCESS opens it
            // without either step.
            paywallContext.newsPaywall?.let { newsPaywall ->
                val accessState = newsPaywall.accessStateForArticle(article)

                // A user with full access is stopped only when the article's state is NO_ACCESS.
                if (paywallContext.newsAccess.userHasAccessToFullArticles) {
                    if (newsPaywall.accessStateForArticle(article) == NO_ACCESS) {
                        showNoAccess(paywallContext, activity)
                        return false
                    }
                } else if (
                    (accessState == CAN_BE_ACCESSED_VIA_METERED_PAYWALL) ||
                    (accessState == NEEDS_PREMIUM_ACCESS)
                ) {

                    if (accessState == CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                        newsPaywall.requestMeteredAccessToArticle(article)
                    }

                    if (accessState == CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                        onArticlePaymeterConsumed(
                            article = article,
                            navigationSource = paywallContext.navigationSource,
                            gesture = Gesture.TAP,
                            section = section,
                            paymeterRemainingCount = newsPaywall.numberOfRemainingFreeArticles,
                            paymeterConsumedCount = newsPaywall.numberOfUsedFreeArticles,
                            paymeterFreeArticlesForPeriod = newsPaywall.numberOfFreeArticlesForPeriod,
                            paymeterConsumed = newsPaywall.paymeterConsumedByArticle(
                                article
                            )
                        )
                    }
                    return true
                } else if (newsPaywall.accessStateForArticle(article) == NO_ACCESS) {
                    showNoAccess(paywallContext, activity)
                    return false
                }
            } ?: run {
                // With no news paywall, a FREE article opens for anyone. Other articles are
                // blocked with the alert when the user lacks full access, and users with full
                // access fall through to true.
                if (article.meteredPaywallAccessType == MeteredPaywallAccess.FREE &&
                    paywallContext.newsAccess.userHasAccessToFullArticles.not()
                ) {
                    return true
                } else if (paywallContext.newsAccess.userHasAccessToFullArticles.not()) {
                    showNoAccess(paywallContext, activity)
                    return false
                }
            }
            // Every case not handled above lets the article open.
            return true
        }

        private fun showNoAccess(paywallContext: PaywallContext, activity: Activity) {
            // Login is offered only to a user who is not signed in and whose profile has login
            // enabled.
            val shouldShowLogin = paywallContext.userProfile.isAuthenticated.not() &&
                    paywallContext.userProfile.isUserLoginEnabled
            val localeContext = paywallContext.localeContext
            // This may be null at any step of the chain, and it is passed to the alert as it is.
            val paywallDisplayConfiguration =
                paywallContext.userProfile.appConfig?.paywallConfiguration?.paywallDisplayConfiguration
                    ?.noNewsAccessPaywallConfiguration
            showNoNewsAccessPaywallAlert(
                context = activity,
                localeContext = localeContext,
                noNewsAccessView = paywallDisplayConfiguration,
                haveCredentials = shouldShowLogin,
                callbacks = paywallContext.signInCallbacks
            )
        }

        /**
         * Stores the arguments under the companion keys. The navigation source goes in as a
         * Serializable, and onViewCreated casts it back from that form.
         */
        private fun createFragment(
            article: NewsArticle,
            configuration: NewsArticlesDisplayConfiguration,
            section: String,
            navigationSourceType: PageViewEventListener.PageViewEventNavigationSource
        ): Fragment {
            val fragment = NewsArticleReaderFragment()

            val bundle = Bundle()
            bundle.putParcelable(ARTICLE, article)
            bundle.putParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, configuration)
            bundle.putString(SECTION, section)
            bundle.putSerializable(NAVIGATION_SOURCE, navigationSourceType)
            fragment.arguments = bundle

            return fragment
        }
    }
}
