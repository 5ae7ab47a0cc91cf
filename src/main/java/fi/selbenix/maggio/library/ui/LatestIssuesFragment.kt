/*
 * Shows one tab of the library: the latest issues of the main products, a card of supplementary
 * issues, and a card of news headlines. onCreate reads the arguments built by newInstance and
 * creates two issue loaders and, only when a news feed URL is set, the news provider and its
 * access object. onViewCreated binds the views, applies colours and starts loading. Loader results
 * arrive in onIssuesLoaded and feed updates arrive in onNewsFeedUpdated. Loader results are cached
 * in fields, so views created later still receive them, and the host activity must implement both
 * IssueCallbacks and SignInCallbacks.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.joroistenlehti.R
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.CatalogEntryUtils
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.standalone.databinding.MFragmentLatestIssuesBinding
import fi.selbenix.maggio.library.ui.view.HeadlinesView
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssuesView
import fi.selbenix.maggio.library.util.ProgressChangeHandler

import java.util.Date
import java.util.UUID

class LatestIssuesFragment : Fragment(), NewsFeedProvider.NewsFeedUpdateListener, HeadlinesView.Listener,
    IssueLoader.IssueLoaderListener,
    LatestIssuesView.Listener, IssueViewHolderProvider, TabConfigEquality, ScrollableFragment {

    /**
     * Registered with broadcastManager in onResume and unregistered in onPause, so progress
     * broadcasts reach it only while the fragment is resumed.
     */
    private val progressChangeReceiver: ProgressChangeHandler = ProgressChangeHandler(this);
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var newsFeedProvider: NewsFeedProvider? = null
    private lateinit var userProfile: UserProfile

    private lateinit var mainProducts: Array<String>
    private var secondaryProducts: Array<String>? = null
    private var newsFeedConfiguration: NewsFeedClientConfiguration? = null
    private var publishDateAdditionalSecondaryProducts: Array<String>? = null
    private var publishDateTimezone: String? = null
    /**
     * mainIssues and secondaryIssues keep the last loader results beyond the view's lifetime, and
     * onViewCreated hands them to newly created views.
     */
    private var mainIssues: List<CatalogEntry>? = null
    private var secondaryIssues: List<CatalogEntry>? = null
    private var mainProductsCardView: View? = null
    private var secondaryProductsCardView: View? = null
    private var newsCardView: View? = null
    private var callbacks: IssueCallbacks? = null
    private var signInCallbacks: SignInCallbacks? = null
    private var mainIssuesView: LatestIssuesView? = null
    private var secondaryIssuesView: LatestIssuesView? = null
    private var headlinesView: HeadlinesView? = null
    private lateinit var latestIssuesLoader: LatestIssuesLoader
    private lateinit var secondaryIssuesLoader: MultiProductLoader
    private var lambdaRefreshController: LambdaRefreshController? = null
    /**
     * Read from the arguments with a default of -1 when missing, then passed to onIssueSelected
     * and returned by getPosition.
     */
    private var position = 0
    private var scrollView: NestedScrollView? = null
    private var groupId: String? = null
    private val newsPaywall = NewsPaywallHolder.paywall
    private var newsAccess: NewsAccess? = null
    private var newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory? = null

    private var binding: MFragmentLatestIssuesBinding? = null

    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Returns true only when the feed is non-null and its articles list is non-null and has at
     * least one element, so null, missing and empty lists all count as no articles.
     */
    private fun responseContainsArticles(newsFeed: NewsFeed?): Boolean {
        if (newsFeed == null) {
            return false
        }
        newsFeed.articles?.let { return it.isNotEmpty() }
        return false
    }

    /**
     * Searches the main view first and the secondary view second, and returns null when neither
     * has the issue or the views are not yet created.
     */
    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
        var result = mainIssuesView?.getIssueViewHolder(issueId)
        if (result == null) {
            result = secondaryIssuesView?.getIssueViewHolder(issueId)
        }
        return result
    }

    /**
     * check throws IllegalStateException during attach if the activity lacks either interface, so
     * a wrong host fails at once and not at the first click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        check(activity is IssueCallbacks) { "$activity does not implement ${IssueCallbacks::class.java}" }
        check(activity is SignInCallbacks) { "$activity does not implement ${SignInCallbacks::class.java}" }
        callbacks = activity
        signInCallbacks = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        val ctx = requireContext()

        // mainProducts uses !!, so the fragment must be built through newInstance or with an
        // equivalent argument bundle, or this line throws.
        userProfile = checkNotNull(UserProfile.newInstance(ctx)) { "UserProfile returned null" }
        mainProducts = args.getStringArray(EXTRA_MAIN_PRODUCT_IDS)!!
        secondaryProducts = args.getStringArray(EXTRA_SECONDARY_PRODUCT_IDS)
        publishDateAdditionalSecondaryProducts = args.getStringArray(EXTRA_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS)
        publishDateTimezone = args.getString(EXTRA_PUBLISH_DATE_TIMEZONE)
        newsFeedConfiguration = args.getParcelable(EXTRA_NEWS_FEED_CONFIGURATION)
        val organisationTag = args.getString(EXTRA_ORGANISATION_TAG)
        val newsFeedUrl = newsFeedConfiguration?.url

        // Without a news configuration, full article access defaults to true.
        val freeFullArticleAccess = newsFeedConfiguration?.freeFullArticleAccess ?: true
        // News objects are created only when a feed URL exists. Otherwise newsAccess,
        // newsFeedProvider and the image loader factory stay null, headline clicks return early,
        // and the news card stays hidden.
        if (newsFeedUrl != null) {
            val allAccessEntitlementProductTags: Array<String>? = args.getStringArray(EXTRA_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS);
            newsAccess = NewsAccess(
                freeFullArticleAccess,
                allAccessEntitlementProductTags,
                MultiEntitlementsProviderHolder.getMultiEntitlementsProvider(),
                newsFeedConfiguration?.accessEntitlementsList
            )
            newsFeedProvider =
                    NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(newsFeedUrl, newsFeedConfiguration?.mergeConfig)
            newsFeedFrontImageLoaderFactory =
                NewsFeedProviderFactoryHolder.factory?.imageLoaderFactory(newsFeedUrl);
            // The listener registered here is removed in onDestroy, so it lives for the whole
            // fragment, not just the view. onNewsFeedUpdated therefore guards against a missing
            // view.
            newsFeedProvider?.addListener(this)
        }
        position = args.getInt(EXTRA_POSITION, -1)
        groupId = args.getString("group_id", null)
        latestIssuesLoader = LatestIssuesLoader(mainProducts, organisationTag)
        latestIssuesLoader.setListener(this)
        // The secondary loader covers both the secondary products and the date-filtered additional products
        val allSecondaryProducts =
                (secondaryProducts ?: emptyArray()) +
                (publishDateAdditionalSecondaryProducts ?: emptyArray())
        // One loader serves both argument arrays: secondary ["a"] plus additional ["b", "c"] gives
        // a loader over ["a", "b", "c"], and onIssuesLoaded later filters the combined result.
        secondaryIssuesLoader = MultiProductLoader(allSecondaryProducts, organisationTag)
        secondaryIssuesLoader.setListener(this)
        broadcastManager = LocalBroadcastManager.getInstance(requireActivity())
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The binding is held from here until onDestroyView clears it. onViewCreated returns early
        // if it is null.
        binding = MFragmentLatestIssuesBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroy() {
        newsFeedProvider?.removeListener(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    /**
     * articleIndex indexes the articles of the provider's last successful update. The method
     * silently does nothing when the activity, access, configuration, provider, update or articles
     * are missing, or when the indexed entry is null.
     */
    override fun onHeadlineClicked(articleIndex: Int) {
        val context = activity ?: return
        val newsAccess = newsAccess ?: return
        val newsFeedConfiguration = newsFeedConfiguration ?: return
        val newsFeedProvider = newsFeedProvider ?: return
        val newsFeedResponse = newsFeedProvider.lastSuccessfulUpdate
        if (newsFeedResponse != null) {
            val articles = newsFeedResponse.articles
            if (articles != null) {
                articles[articleIndex]?.let { feedArticle ->
                    NewsArticleFragment.pushNewsArticleFragment(
                        context,
                        newsAccess,
                        userProfile,
                        newsFeedConfiguration.articlesDisplayConfiguration,
                        newsFeedConfiguration.adSlotIdentifier,
                        localeContext,
                        signInCallbacks,
                        PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                        feedArticle,
                        newsPaywall,
                        groupId
                    )
                }
            }
        }
    }

    /**
     * Forwards the fragment's tab position with the click so the host knows which tab the issue
     * came from.
     */
    override fun onIssueClicked(catalogEntry: CatalogEntry, coverView: View) {
        if (callbacks != null) {
            callbacks!!.onIssueSelected(catalogEntry, coverView, position)
        }
    }

    /**
     * Loaders are told apart by identity: results from latestIssuesLoader go to the main list, and
     * results from any other loader are handled as secondary.
     */
    override fun onIssuesLoaded(loader: IssueLoader, results: List<CatalogEntry>) {
        if (loader === latestIssuesLoader) {
            mainIssues = results
            if (mainIssuesView != null) {
                mainIssuesView!!.setIssues(results)
            }
        } else {
            var entries: List<CatalogEntry>? = results
            // Filtering runs only when both the additional tags and the timezone were given, and
            // it judges publish dates against the current time. With either one missing, the raw
            // results are used.
            if (publishDateAdditionalSecondaryProducts != null && publishDateTimezone != null) {
                entries = CatalogEntryUtils.filterIssuesByTagOrDate(
                        results,
                        publishDateAdditionalSecondaryProducts!!,
                        publishDateTimezone!!,
                        Date()
                )
            }
            secondaryIssues = entries
            // The supplements card is hidden for a null or empty result and shown otherwise.
            // Before onViewCreated the card and view are null, so only the cached list changes.
            if (secondaryIssues.isNullOrEmpty()) {
                if (secondaryProductsCardView != null) {
                    secondaryProductsCardView!!.visibility = View.GONE
                }
            } else {
                if (secondaryProductsCardView != null) {
                    secondaryProductsCardView!!.visibility = View.VISIBLE
                }
            }
            if (secondaryIssuesView != null) {
                secondaryIssuesView!!.setIssues(secondaryIssues)
            }
        }
    }

    /**
     * Returns before the view exists. The card is only ever made visible here; onViewCreated is
     * what starts it as GONE, so a later empty feed leaves an earlier visible card as it was.
     */
    override fun onNewsFeedUpdated(url: String, feedResponse: NewsFeed?) {
        if (newsCardView == null) {
            return
        }
        if (responseContainsArticles(feedResponse)) {
            newsCardView?.visibility = View.VISIBLE
            feedResponse?.articles?.let {headlinesView?.setArticles(it)  }

        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume: the receiver is unregistered and both loaders are paused together.
        broadcastManager.unregisterReceiver(progressChangeReceiver)
        latestIssuesLoader.pause()
        secondaryIssuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()
        broadcastManager.registerReceiver(progressChangeReceiver, ProgressChangeHandler.progressFilter)
        latestIssuesLoader.resume()
        secondaryIssuesLoader.resume()
        // Both loaders refresh on every resume, after being resumed, so returning to the screen
        // reloads the issue lists.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()
        // newsAccess exists only when a feed URL was configured, so access is refreshed only for
        // tabs with news.
        if (newsAccess != null) {
            newsAccess?.refresh()
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val binding = binding ?: return
        scrollView = binding.mLatestIssuesScrollView
        // scrollView was assigned on the line above, so the !! cannot see null here. The refresh
        // container needs it to coordinate pull-to-refresh with scrolling.
        binding.mIssuesRefreshContainer.scrollView = scrollView!!
        // Pull-to-refresh starts a library issue sync when there is internet. Without it, the
        // spinner is stopped at once so it does not spin indefinitely.
        lambdaRefreshController = LambdaRefreshController(binding.mIssuesRefreshContainer) {
            val ctx = context
            runIfInternet(
                ctx,
                run = {LibrarySyncHolder.librarySync().syncIssues()},
                runElse = {binding.mIssuesRefreshContainer.isRefreshing = false}
            )
        }
        val colorsConfiguration = userProfile.uiConfiguration.colorsConfiguration
        mainProductsCardView = binding.mainIssuesCardView
        secondaryProductsCardView = binding.secondaryIssuesCardView
        // Hidden when neither secondary nor additional products were configured. onIssuesLoaded
        // can still show the card once non-empty secondary results arrive.
        if (!secondaryProductsAvailable()) {
            secondaryProductsCardView?.visibility = View.GONE
        }

        val ctx = context
        mainProductsCardView?.background = colorsConfiguration.getMainLatestIssuesBackground()
        secondaryProductsCardView?.background =
            colorsConfiguration.getSecondaryLatestIssuesBackground(ctx)

        binding.secondaryIssuesTitle.text = localeContext.getString(R.string.ui_latest_issues_supplements_title)

        binding.secondaryIssuesTitle.setTextColor(
                colorsConfiguration.getSecondaryLatestIssuesTitleColor().colorForCurrentTheme(ctx)
        );

        binding.newsTitle.text = localeContext.getString(R.string.ui_latest_issues_news_title)
        binding.newsTitle.setTextColor(
                colorsConfiguration.getLatestIssuesNewsTitleColor().colorForCurrentTheme(ctx)
        )

        mainIssuesView = binding.mainIssuesView
        mainIssuesView?.setGravity(Gravity.CENTER_HORIZONTAL)
        // Applies any results that arrived before the view existed, for example when the view is
        // recreated while the loaders keep their data.
        mainIssuesView?.setIssues(mainIssues)
        mainIssuesView?.setListener(this)
        mainIssuesView?.setIssuesTitleColor(
                colorsConfiguration.getMainLatestIssuesIssueTitleColor().colorForCurrentTheme(ctx)
        )
        secondaryIssuesView = binding.secondaryIssuesView
        secondaryIssuesView?.setGravity(Gravity.START)
        secondaryIssuesView?.setIssues(secondaryIssues)
        secondaryIssuesView?.setListener(this)
        secondaryIssuesView?.setIssuesTitleColor(
                colorsConfiguration.getSecondaryLatestIssuesIssueTitleColor()
                        .colorForCurrentTheme(ctx)
        )
        // Priorities are 0 and 1 when a news feed is configured, and 2 and 3 otherwise, so the
        // issue views are laid out differently depending on whether a news card can appear.
        if (newsFeedConfiguration?.url != null) {
            mainIssuesView?.setLayoutPriority(0)
            secondaryIssuesView?.setLayoutPriority(1)
        } else {
            mainIssuesView?.setLayoutPriority(2)
            secondaryIssuesView?.setLayoutPriority(3)
        }
        newsCardView = binding.newsCardView
        // Starts hidden. Only onNewsFeedUpdated with at least one article makes it visible.
        newsCardView?.visibility = View.GONE

        headlinesView = binding.headlinesView
        headlinesView?.setListener(this)
        val newsFeedFrontImageLoaderFactory = newsFeedFrontImageLoaderFactory
        if (newsFeedFrontImageLoaderFactory != null) {
            headlinesView?.setImageLoaderFactory(newsFeedFrontImageLoaderFactory)
        }
        // Loads both lists as soon as the views exist, in addition to the refresh in onResume.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()
        // A tab already visible fetches the feed with update. An off-screen tab calls preload, and
        // setUserVisibleHint triggers update when the tab becomes visible.
        if (userVisibleHint) {
            newsFeedProvider?.update()
        } else {
            newsFeedProvider?.preload()
        }
    }

    /**
     * Scrolls by the negative of the current offsets, so it returns smoothly to the top-left. For
     * example, a scrollY of 400 gives a dy of -400.
     */
    override fun resetScroll() {
        scrollView?.smoothScrollBy(0 - scrollView!!.scrollX, 0 - scrollView!!.scrollY)
    }

    /**
     * Each time the tab becomes visible, the news feed is asked to update. Hiding the tab triggers
     * nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            newsFeedProvider?.update()
        }
    }

    /**
     * True when either the secondary products or the date-filtered additional products contain at
     * least one entry.
     */
    private fun secondaryProductsAvailable(): Boolean {
        return secondaryProducts.isNullOrEmpty().not()
                || publishDateAdditionalSecondaryProducts.isNullOrEmpty().not()
    }

    /**
     * Returns the position read in onCreate, or -1 if the argument was absent.
     */
    final override fun getPosition(): Int {
        return position
    }

    /**
     * A tab configuration matches when its main product tags equal this fragment's main products.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // A tab configuration without main product tags never matches.
        val tags = tabConfiguration.mainProductTags ?: return false
        return tags.toList() == arguments?.getStringArray(EXTRA_MAIN_PRODUCT_IDS)?.toList()
    }

    /**
     * Argument keys shared by newInstance, onCreate and matches. A key must match on both sides,
     * or onCreate reads null or the default.
     */
    companion object {
        private const val EXTRA_MAIN_PRODUCT_IDS = "main_product_ids"
        private const val EXTRA_SECONDARY_PRODUCT_IDS = "secondary_product_ids"
        private const val EXTRA_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS =
            "publish_date_additional_secondary_product_tags"
        private const val EXTRA_ORGANISATION_TAG = "organization_tag"
        private const val EXTRA_PUBLISH_DATE_TIMEZONE = "publish_date_timezone"
        private const val EXTRA_POSITION = "position"
        private const val EXTRA_NEWS_FEED_CONFIGURATION = "news_feed_configuration"
        private const val EXTRA_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"
        private const val EXTRA_GROUP_ID = "group_id"

        /**
         * Packs every parameter into the argument bundle. Nullable arrays and strings are stored
         * as null and read back as null in onCreate. groupId is required here and read back under
         * the same "group_id" key.
         */
        @JvmStatic
        fun newInstance(
            mainProducts: Array<String>,
            secondaryProducts: Array<String>?,
            organisationTag: String?,
            publishDateAdditionalSecondaryProducts: Array<String>?,
            publishDateTimezone: String?,
            newsFeedConfiguration: NewsFeedClientConfiguration?,
            position: Int,
            allAccessEntitlementProductTags: Array<String>?,
            groupId: String,
        ): LatestIssuesFragment {
            val fragment = LatestIssuesFragment()
            val args = Bundle()
            args.putStringArray(EXTRA_MAIN_PRODUCT_IDS, mainProducts)
            args.putStringArray(EXTRA_SECONDARY_PRODUCT_IDS, secondaryProducts)
            args.putStringArray(
                    EXTRA_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCT_TAGS,
                    publishDateAdditionalSecondaryProducts
            )
            args.putString(EXTRA_ORGANISATION_TAG, organisationTag)
            args.putString(EXTRA_PUBLISH_DATE_TIMEZONE, publishDateTimezone)
            args.putInt(EXTRA_POSITION, position)
            args.putParcelable(EXTRA_NEWS_FEED_CONFIGURATION, newsFeedConfiguration)
            args.putStringArray(
                EXTRA_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS,
                allAccessEntitlementProductTags
            )
            args.putString(EXTRA_GROUP_ID, groupId)
            fragment.arguments = args
            return fragment
        }
    }
}
