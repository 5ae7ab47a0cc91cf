/*
 * Shows one news feed as a page in the front section pager and keeps its ads and list in step with
 * which page is selected. onCreate must run before onCreateView, because it fills the lateinit
 * feed configuration, user profile and access checker from the arguments. onActivityCreated starts
 * a ViewModelUpdater with this fragment as its listener, and onViewModelUpdate passes each view
 * model on to the NewsListController. The controller is built in onCreateView, and its refresh
 * callback calls back into startFeedUpdate. Page changes from the shared front section notifier
 * set isActiveForTheUser, and that flag decides whether the banner ads and the controller are
 * active.
 */
package fi.selbenix.maggio.library.news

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
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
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
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.net.URL

class NewsFragment : Fragment(), ViewModelUpdater.Listener, TabConfigEquality,
    ScrollableFragment, FrontSectionChangeNotifier.FrontSectionChangeNotifierListener {
    /**
     * The page index comes from the arguments and is -1 when the position key was never set.
     */
    override fun getPosition(): Int {
        return pagePosition
    }

    internal var newsListController: NewsListController? = null


    private var newsFeedProvider: NewsFeedProvider? = null
    private lateinit var feedConfiguration: NewsFeedClientConfiguration
    private var pagePosition = 0
    private var groupId: String? = null

    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    private var isActiveForTheUser = false
    private var viewModelUpdater: ViewModelUpdater? = null
    private val disposeBag = CompositeDisposable()
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder

    private lateinit var userProfile: UserProfile
    private lateinit var newsAccess: NewsAccess

    /**
     * A tab with no feed URL never matches. Otherwise it matches only when its URL equals this
     * fragment's feed URL.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        return if (url != null) {
            url == feedConfiguration.url
        } else {
            false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Destroys any earlier updater first, so that a second activity creation does not leave
        // two updaters feeding the same fragment.
        viewModelUpdater?.onDestroy()
        // Without a provider no updater is made, so onViewModelUpdate is never reached from this
        // path.
        val provider = newsFeedProvider ?: return
        viewModelUpdater = ViewModelUpdater(provider, this, userVisibleHint)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The controller is usually still null here because it is made in onCreateView. The main
        // effect is to throw when the host activity does not implement SignInCallbacks.
        if (activity is SignInCallbacks) {
            newsListController?.signInCallbacks = activity as SignInCallbacks
        } else {
            throw IllegalStateException(activity.toString() + " does not implement " + SignInCallbacks::class.java)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListController?.onConfigurationChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireArguments().run {
            // Throws a NullPointerException if the configuration argument is missing or is not a
            // NewsFeedClientConfiguration.
            feedConfiguration = (getParcelable<Parcelable>(KEY_NEWS_FEED_CONFIGURATION) as? NewsFeedClientConfiguration)!!
            newsFeedProvider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfiguration)
            pagePosition = getInt(KEY_POSITION, -1)
            groupId = getString("group_id")
            // error() throws an IllegalStateException, so the fragment cannot be created without a
            // user profile.
            userProfile = UserProfile.newInstance(requireContext()) ?: error("could not get userprofile")
            // The access checker combines the feed's free-access flag and entitlement list with
            // the all-access product tags from the arguments. onResume refreshes it.
            newsAccess = NewsAccess(
                feedConfiguration.freeFullArticleAccess,
                getStringArray("all_access_entitlement_product_tags"),
                MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                feedConfiguration.accessEntitlementsList
            )

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.m_fragment_news_list, container, false)

        val ctx = requireContext()
        // When the view is recreated, the previous ad provider is invalidated before it is
        // replaced.
        bannerAdViewProvider?.invalidate()
        bannerAdViewProvider = FrontSectionBannerAdViewProvider(
            context = ctx,
            adViewProvider = { provider, data ->
                val rootView = root.parent as View
                val width = Helpers.convertPixelsToDp(ctx, rootView.width.toFloat()).toInt()
                val height = Helpers.convertPixelsToDp(ctx, rootView.height.toFloat()).toInt()
                if (width == 0) {
                    null
                } else {
                    AdViewProviderRegistryHolder.adViewProviderRegistry.createAdView(provider, data, width, height)
                }
            },
            bannerAdViews = FrontSectionBannerAdStorage()
        )
        // Keeps the ads visible when the view is rebuilt while this page is already the selected
        // one.
        if (isActiveForTheUser) {
            bannerAdViewProvider?.adsAreVisible = true
        }

        // With no factory or no beacon poster the fragment shows no view, and the listener
        // registration below is skipped as well.
        val impressionBeaconPoster = newsFeedProviderFactoryHolder.factory?.impressionBeaconPoster ?: return null
        // The controller is made only when an image loader factory exists. Otherwise
        // newsListController stays null and every call made through it does nothing.
        newsFeedProviderFactoryHolder.factory?.imageLoaderFactory(feedConfiguration.url)?.let { factory ->
            val controller = NewsListController(
                root,
                requireActivity(),
                factory,
                bannerAdViewProvider!!,
                groupId,
                feedConfiguration,
                newsAccess,
                userProfile,
                impressionBeaconPoster = impressionBeaconPoster
            ) {
                // Refresh callback: with a connection it starts a feed update. Without one it
                // stops the refresh indicator so it does not spin forever.
                runIfInternet(
                    this.context,
                    run = {
                        startFeedUpdate()
                    },
                    runElse = {
                        newsListController?.cancelRefreshing()
                    },
                )
            }
            newsListController = controller

            // The subscription is held in disposeBag and cleared in onDestroyView, so it lives
            // only as long as this view.
            controller.externalUrlOpenObservable
                .subscribeBy { url: URL ->
                    context?.let {
                        CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
                    }
                }
                .disposeIn(disposeBag)
        }

        // Covers the case where the page became visible before its view existed, so
        // setUserVisibleHint could not act on it yet.
        if (userVisibleHint) {
            didBecomeVisibleToUser()
        }
        // After registering, the fragment syncs right away if the notifier already shows this
        // page. Otherwise it would wait for the next page change.
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.addListener(this)
        if (FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.currentPage == pagePosition) {
            onPageSelected(pagePosition)
        }
        return root
    }

    override fun onDestroyView() {
        // Only the URL subscriptions are dropped here. The updater, the listener and the ads live
        // until onDestroy.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Releases every shared registration and the ad and list resources. This must happen so
        // the notifier does not keep calling a destroyed fragment.
        viewModelUpdater?.onDestroy()
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)
        bannerAdViewProvider?.invalidate()
        newsListController?.onDestroyView()
        disposeBag.clear()
        super.onDestroy()
    }

    /**
     * Only changes of state are handled. For example, with pagePosition 2: selecting page 2 while
     * inactive turns ads on, selecting page 3 while active turns them off, and selecting page 3
     * while inactive changes nothing.
     */
    override fun onPageSelected(page: Int) {
        if (isActiveForTheUser && getPosition() != page) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && getPosition() == page) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
        // Called on every selection, even when the flag did not change.
        newsListController?.setActive(isActiveForTheUser)
    }

    override fun onResume() {
        super.onResume()
        newsAccess.refresh()
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        // Section front photos are fetched only once a feed exists and the page is both shown and
        // marked visible to the user. The view model is forwarded in every case.
        if (viewModel.newsFeed != null) {
            if (isVisible && userVisibleHint) {
                downloadSectionFrontPhotosForUser()
            }
        }
        newsListController?.setViewModel(viewModel)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only becoming visible starts work. Becoming hidden starts nothing here; ad visibility is
        // handled by onPageSelected.
        if (isVisibleToUser) {
            didBecomeVisibleToUser()
        }
    }

    /* Private methods */

    private fun didBecomeVisibleToUser() {
        downloadSectionFrontPhotosForUser()
    }

    private fun downloadSectionFrontPhotosForUser() {
        // Passes true to the provider's photo download.
        newsFeedProvider?.downloadSectionFrontPhotos(true)
    }

    internal fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    override fun resetScroll() {
        // Does nothing useful while the controller or its recycler view is missing; the call is
        // handed to UIUtils as is.
        UIUtils.scrollRecyclerViewToTop(newsListController?.recyclerView)
    }

    companion object {
        private const val KEY_NEWS_FEED_CONFIGURATION = "news_list_configuration"

        private const val KEY_POSITION = "position"
        @JvmStatic
        fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            globalAdSlotIdentifier: String?,
            allAccessEntitlementProductTags: Array<String>?,
            groupId: String
        ): NewsFragment {
            // These keys must match the ones read in onCreate; "group_id" and the product tags are
            // read there under the same literal strings.
            val args = Bundle().apply {
                putInt(KEY_POSITION, position)
                putParcelable(KEY_NEWS_FEED_CONFIGURATION, newsFeedClientConfiguration)
                putString("global_ad_slot_identifier", globalAdSlotIdentifier)
                putStringArray("all_access_entitlement_product_tags", allAccessEntitlementProductTags)
                putString("group_id", groupId)
            }
            return NewsFragment().apply {
                arguments = args
            }
        }
    }
}
