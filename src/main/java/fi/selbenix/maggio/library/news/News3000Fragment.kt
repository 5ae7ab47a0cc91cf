/*
 * Shows one news feed as a page of a front section pager. newInstance packs the arguments, and
 * onCreate reads them back into the feed configuration, NewsAccess and a feed provider that the
 * fragment listens to. onCreateView builds the banner ad provider and registers with the front
 * section change notifier. onViewCreated builds the News3000ListController, which then receives
 * feed updates and view models. Page selection sets isActiveForTheUser, which controls ad
 * visibility and, through isActivePublisher, which impression beacons are posted. Subscriptions
 * for the fragment's whole life go in disposeBag, and those tied to one view go in viewDisposeBag.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.joroistenlehti.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.lang.ref.WeakReference

class News3000Fragment : Fragment(), TabConfigEquality, NewsFeedProvider.NewsFeedUpdateListener, ViewModelUpdater.Listener,
        FrontSectionChangeNotifier.FrontSectionChangeNotifierListener, ScrollableFragment, ComponentCallbacks2 {
    /**
     * Holds subscriptions that live as long as the fragment, such as the JWT subscription from
     * onCreate; it is disposed only in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Holds subscriptions tied to the current view; onDestroyView only clears it so a recreated
     * view can add to it again, and onDestroy disposes it.
     */
    private val viewDisposeBag = CompositeDisposable()
    private var viewModelUpdater: ViewModelUpdater? = null

    private lateinit var feedConfiguration: NewsFeedClientConfiguration
    private var newsFeedProvider: NewsFeedProvider? = null
    private val newsFeedProviderFactoryHolder: NewsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder

    private var isAuthSection: Boolean = false
    /**
     * Stays -1 when the arguments have no "position" entry.
     */
    private var pagePosition: Int = -1
    private var section: String? = null
    private var groupId: String? = null
    private var isDynamicContent: Boolean = false
    private lateinit var userProfile: UserProfile
    private lateinit var newsAccess: NewsAccess
    internal var newsListController: News3000ListController? = null

    /**
     * Changed only in onPageSelected: true while the notifier's selected page equals this
     * fragment's position.
     */
    private var isActiveForTheUser: Boolean = false

    /**
     * Replays the latest active flag to late subscribers such as the impression stream; it holds
     * no value until the first onPageSelected, so combineLatest emits nothing before then.
     */
    private val isActivePublisher: BehaviorSubject<Boolean> = BehaviorSubject.create()

    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null

    private data class CombinedValues(val isActive: Boolean, val articles: Collection<NewsArticle>)
    /**
     * visible is the whole latest list; new holds only those whose ids were absent from the
     * previous list.
     */
    private data class VisibleArticles(val visible: Collection<NewsArticle>, val new: Collection<NewsArticle>)

    /**
     * A tab matches only when its feed config URL is non-null and equal to this feed's URL;
     * feedConfiguration is lateinit, so calling this before onCreate throws.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val configUrl = tabConfiguration.newsFeedConfig?.url

        if (configUrl != null) {
            return (configUrl == feedConfiguration.url)
        }

        return false
    }

    override fun getPosition(): Int {
        return pagePosition
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with unregisterComponentCallbacks in onDetach, so configuration and memory
        // callbacks arrive only while attached.
        context.registerComponentCallbacks(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // The !! throws when the arguments lack a NewsFeedClientConfiguration under this key, so
        // the fragment must be built through newInstance or with the same key.
        feedConfiguration = (args.getParcelable<Parcelable>("news_list_configuration") as? NewsFeedClientConfiguration)!!
        isAuthSection = feedConfiguration.sendAuthorizationHeader
        // Null when no factory is set; every later use goes through ?., so the page then gets no
        // feed updates.
        newsFeedProvider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfiguration)

        pagePosition = args.getInt("position", -1)
        groupId = args.getString("group_id", null)
        section = args.getString("section", "")
        isDynamicContent = args.getBoolean("is_dynamic_content", false)

        val context = requireContext()
        userProfile = checkNotNull(UserProfile.newInstance(context)) { "could not get userprofile" }
        if (isAuthSection) {
            // For sections that send an authorization header, each value the JWT observable emits
            // starts a new feed update.
            Provider.jwtProvider.get { jwtProvider ->
                jwtProvider?.jwtObservable?.subscribeBy {
                    startFeedUpdate()
                }?.disposeIn(disposeBag)
            }
        }

        newsFeedProvider?.addListener(this)
        val allowFreeFullFeaturesReading = feedConfiguration.freeFullArticleAccess
        val entitlementProductTag = args.getStringArray("all_access_entitlement_product_tags")
        newsAccess = NewsAccess(
                allowFreeFullFeaturesReading,
                entitlementProductTag,
                MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                feedConfiguration.accessEntitlementsList)
        newsFeedProvider?.lastSuccessfulUpdate?.let { newsListController?.onFeedUpdated(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.m_fragment_n3k_list, container, false)

        if (userVisibleHint) {
            didBecomeVisibleToUser()
        }

        val context = requireContext()
        // Held weakly so the ad factory lambda, kept by the banner provider, does not hold the
        // container; once it is collected the lambda returns null and no ad view is made.
        val containerReference = WeakReference(container)

        val bannerAdViewProvider = FrontSectionBannerAdViewProvider(
            context,
            { adProvider, adId ->
                val rootView = containerReference.get() ?: return@FrontSectionBannerAdViewProvider null

                // Sizes are converted from pixels to dp; a container not yet laid out has width 0,
                // so the else branch returns null instead of creating an ad view.
                val width: Int = Helpers.convertPixelsToDp(context, rootView.width.toFloat()).toInt()
                val height: Int = Helpers.convertPixelsToDp(context, rootView.height.toFloat()).toInt()

                if (width != 0) {
                    AdViewProviderRegistryHolder.adViewProviderRegistry.createAdView(
                        adProvider,
                        adId,
                        width,
                        height
                    )
                } else {
                    null
                }
            },
            FrontSectionBannerAdStorage()
        )
        // The provider of a previous view is invalidated before being replaced, so only the newest
        // one stays in use.
        this.bannerAdViewProvider?.invalidate()
        this.bannerAdViewProvider = bannerAdViewProvider

        // If the page is already active when the view is rebuilt, ads show at once instead of
        // waiting for onPageSelected.
        if (isActiveForTheUser) {
            bannerAdViewProvider.adsAreVisible = true
        }

        val frontSectionChangeNotifierHolder = FrontSectionChangeNotifierHolder
        frontSectionChangeNotifierHolder.frontSectionChangeNotifier.addListener(this)

        // When this page is already the current one, onPageSelected is run here so the active
        // state does not wait for the next page change.
        if (frontSectionChangeNotifierHolder.frontSectionChangeNotifier.currentPage == position) {
            this.onPageSelected(position)
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()

        val listSection = section ?: ""

        // If the section does not have a group id (e.g. sectionless feed), then create a unique stats id
        val statsSectionId = "${groupId ?: "group"}-$position"

        // The stats id joins group id and position, e.g. group "sports" at position 3 gives
        // "sports-3", and no group gives "group-3".
        val newsListController = News3000ListController(
            activity,
            newsAccess,
            userProfile,
            feedConfiguration,
            listSection,
            groupId,
            statsSectionId,
            view,
            newsFeedProvider?.feedUrl,
            newsFeedProvider,
            isDynamicContent,
            bannerAdViewProvider = bannerAdViewProvider,
            isAuthContent = isAuthSection,
        )

        // A pull to refresh starts a feed update only with internet available; otherwise the
        // controller is told to cancel refreshing.
        newsListController.requestFeedRefreshObservable.subscribeBy {
            runIfInternet(
                context,
                run = { startFeedUpdate() },
                runElse = { this.newsListController?.cancelRefreshing() }
            )
        }.disposeIn(viewDisposeBag)

        this.newsListController = newsListController

        // Posting delays the call until after the current UI message, when newsListController has
        // been assigned.
        view.post { notifyViewDidAppear() }
        this.setUpImpressionBeacons(newsListController)

        newsListController.externalUrlOpenObservable.subscribeBy { url ->
            context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
        }.disposeIn(viewDisposeBag)
    }

    /**
     * Returns without setting up beacons when the factory or its impression beacon poster is
     * missing.
     */
    private fun setUpImpressionBeacons(newsListController: News3000ListController) {
        val impressionBeaconPoster = this.newsFeedProviderFactoryHolder.factory?.impressionBeaconPoster
                ?: return

        val emptyDefault = VisibleArticles(emptyList(), emptyList())

        // Only emissions while active pass. E.g. active lists [A,B] then [B,C] yield new [A,B]
        // then [C]. Inactive emissions are dropped, so after reactivation the current list is
        // compared with the last active one, and an unchanged list posts nothing.
        val visibleArticlesNotLoadedBefore = Observable.combineLatest(
                        isActivePublisher,
                        newsListController.visibleNewsArticlesObservable,
                        ::CombinedValues,
                )
                .filter { it.isActive }
                .map { it.articles }
                .scan(emptyDefault, { accumulator, newArticles ->
                    val excluded = accumulator.visible.map { it.id }.toSet()
                    // Ids are compared only with the immediately previous list, so an article that
                    // leaves and re-enters the visible set counts as new again.
                    val newOnly = newArticles.filterNot { a -> excluded.contains(a.id) }
                    VisibleArticles(newArticles, newOnly)
                })
                .map(VisibleArticles::new)

        visibleArticlesNotLoadedBefore.subscribeBy(
                onNext = { articles ->
                    articles.forEach { article ->
                        article.impressionBeacons?.let {
                            // Beacons are posted once each time an article newly appears, not once
                            // per emission.
                            impressionBeaconPoster.postToBeacons(it)
                        }
                    }
                },
        ).disposeIn(viewDisposeBag)
    }

    override fun onResume() {
        super.onResume()
        // Access is refreshed on every resume, not only on the first.
        newsAccess.refresh()
    }

    private fun didBecomeVisibleToUser() {
    }

    /**
     * Auth sections also start a feed update each time the page becomes visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            didBecomeVisibleToUser()
            if (isAuthSection) {
                startFeedUpdate()
            }
        }
    }

    /**
     * A missing controller is only logged as a warning.
     */
    private fun notifyViewDidAppear() {
        newsListController?.viewDidAppear()
                ?: Log.warn("missed n3k viewDidAppear event")
    }

    private fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Any previous updater is destroyed first so only one feeds view models; a new one is
        // created only when a feed provider exists, starting from the current visibility hint.
        viewModelUpdater?.onDestroy()
        newsFeedProvider?.apply {
            val viewModelUpdater = ViewModelUpdater(this, this@News3000Fragment, userVisibleHint)
            this@News3000Fragment.viewModelUpdater = viewModelUpdater
        }
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // A null feed is ignored, so the controller keeps its previous content.
        feed ?: return

        newsListController?.onFeedUpdated(feed)
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun onDestroyView() {
        // The controller is told the view is destroyed and has disappeared; clearing
        // viewDisposeBag then ends the old view's subscriptions, and the controller reference is
        // replaced in the next onViewCreated.
        newsListController?.onDestroyView()

        newsListController?.viewDidDisappear()
                ?: Log.warn("missed n3k viewDidDisappear event")

        viewDisposeBag.clear()

        super.onDestroyView()
    }

    override fun onDestroy() {
        // Listeners are removed and the ad provider invalidated before the bags are disposed and
        // references nulled, so no callback reaches a torn-down controller.
        viewModelUpdater?.onDestroy()
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)

        bannerAdViewProvider?.invalidate()

        // Disposes everything; the bags cannot be reused afterwards.
        disposeBag.dispose()
        viewDisposeBag.dispose()

        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null

        super.onDestroy()
    }

    override fun onDetach() {
        // Runs before super.onDetach, while requireContext still returns the context the callbacks
        // were registered on.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListController?.onConfigurationChanged(newConfig)
    }

    override fun onTrimMemory(level: Int) {
    }

    /**
     * Only a change of active state toggles ad visibility; the current flag is still published on
     * every call, and the impression pipeline filters inactive values.
     */
    override fun onPageSelected(newPage: Int) {
        if (isActiveForTheUser && position != newPage) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && position == newPage) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }

        isActivePublisher.onNext(isActiveForTheUser)
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    companion object {
        const val IS_DYNAMIC_CONTENT = "is_dynamic_content"
        const val SECTION = "section"

        @JvmStatic
        fun newInstance(
            position: Int,
            newsListConfiguration: NewsFeedClientConfiguration,
            globalAdSlotIdentifier: String?,
            entitlementProductTags: Array<String>?,
            groupId: String,
            section: String,
            isDynamicContent: Boolean = false
        ): News3000Fragment {
            // The keys must match those read in onCreate; a missing configuration there makes
            // onCreate throw.
            val args = Bundle()
            args.putInt("position", position)
            args.putParcelable("news_list_configuration", newsListConfiguration)
            args.putString("global_ad_slot_identifier", globalAdSlotIdentifier)
            args.putStringArray("all_access_entitlement_product_tags", entitlementProductTags)
            args.putString("group_id", groupId)
            args.putString(SECTION, section)
            args.putBoolean(IS_DYNAMIC_CONTENT, isDynamicContent)
            val fragment = News3000Fragment()
            fragment.arguments = args

            return fragment
        }
    }
}
