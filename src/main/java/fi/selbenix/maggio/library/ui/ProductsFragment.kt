/*
 * Shows one page of issues for a set of product tags in a grid, with a latest-issue header and,
 * when a news feed URL is configured, a headlines block above it. onCreate reads the arguments and
 * builds the header views, the optional news provider, the adapter and the issue loader.
 * onViewCreated then wires the grid and pull-to-refresh and starts both the issue load and the
 * news fetch. Loaded issues are stored and shown at once, or held back until the first news update
 * when a news provider exists. Clicks and sign-in requests go to the host activity, which onAttach
 * requires to implement both callback interfaces.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.joroistenlehti.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.standalone.databinding.MFragmentIssuesRecyclerGridBinding
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.HeadlinesView
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssueView
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer
import fi.selbenix.maggio.library.ui.view.LatestIssueViewInteractor
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import fi.selbenix.maggio.library.util.UIUtils

import java.util.Arrays
import java.util.UUID

import kotlin.math.min

/**
 * The fragment is itself the listener for its issue loader, news provider, headlines view and
 * latest-issue interactor, so all of their results come back through the overrides below.
 */
class ProductsFragment : Fragment(),
    IssueLoader.IssueLoaderListener,
    IssueViewHolderProvider,
    LatestIssueViewInteractor.LatestIssueViewInteractionListener,
    TabConfigEquality,
    IssueViewDisplayer,
    NewsFeedProvider.NewsFeedUpdateListener,
    HeadlinesView.Listener,
    ScrollableFragment {
    private lateinit var issuesLoader: MultiProductLoader
    private var layoutManager: DynamicColumnsGridLayoutManager? = null
    private lateinit var issuesAdapter: IssuesAdapter
    /**
     * Stays null until the loader first reports, and keeps the latest result even while showing it
     * is held back for news.
     */
    private var issues: List<CatalogEntry>? = null
    private var organizationTag: String? = null
    private lateinit var productTags: Array<String>

    private lateinit var latestIssueViewInteractor: LatestIssueViewInteractor

    private lateinit var latestIssueView: LatestIssueView

    private lateinit var latestIssueViewContainer: LatestIssueViewContainer

    private var binding: MFragmentIssuesRecyclerGridBinding? = null

    private var issueCallbacks: IssueCallbacks? = null

    private var signInCallbacks: SignInCallbacks? = null

    private var emptyText: TextView? = null

    private val localeContext = LocaleContextHolder.localeContext
    private var broadcastManager: LocalBroadcastManager? = null

    /**
     * Read from the arguments, and -1 when absent; it is returned by getPosition and passed with
     * every issue selection.
     */
    private var pageIndex = 0

    private var lambdaRefreshController: LambdaRefreshController? = null
    private var recyclerGridView: RecyclerView? = null

    private var newsFeedProvider: NewsFeedProvider? = null

    private var newsAccess: NewsAccess? = null

    private var groupId: String? = null

    private lateinit var userProfile: UserProfile

    private var headlinesView: HeadlinesView? = null

    private var newsFeedConfiguration: NewsFeedClientConfiguration? = null

    /**
     * True only between onCreate finding a news provider and that provider's first update; while
     * true, onIssuesLoaded stores issues without showing them.
     */
    private var waitForNews = false

    /**
     * Registered with the broadcast manager only between onResume and onPause; onCreate points its
     * listener at the latest-issue interactor.
     */
    private val progressChangeReceiver = ProgressChangeHandler(this)

    private val newsPaywall = NewsPaywallHolder.paywall

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        // Fails with IllegalStateException when the host activity lacks either interface, so the
        // callback fields are non-null from attach until detach.
        check(activity is IssueCallbacks) { "$activity does not implement ${IssueCallbacks::class.java}" }
        issueCallbacks = activity
        check(activity is SignInCallbacks) { "$activity does not implement ${SignInCallbacks::class.java}" }
        signInCallbacks = activity
    }

    override fun getPosition(): Int {
        return pageIndex
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Expects the bundle built by newInstance; a missing product tag array makes the !! below
        // throw.
        val arguments = requireArguments()
        val context = requireContext()
        val activity = requireActivity()
        userProfile = checkNotNull(UserProfile.newInstance(context)) { "UserProfile returned null" }
        productTags = arguments.getStringArray(KEY_PRODUCT_TAG)!!
        organizationTag = arguments.getString(KEY_ORGANIZATION_TAG)
        pageIndex = arguments.getInt(KEY_POSITION, -1)
        // This literal key must match the one written in newInstance.
        groupId = arguments.getString("group_id", null)
        newsFeedConfiguration = arguments.getParcelable(KEY_NEWS_FEED_CONFIGURATION)
        latestIssueViewInteractor = LatestIssueViewInteractor(context)
        latestIssueViewInteractor.interactionListener = this
        latestIssueView = LatestIssueView(context, latestIssueViewInteractor)
        // We need a group separator that says "previous issues" so we'll reuse
        // the recycler grid group separator view.
        val previousIssuesViewSeparator =
            View.inflate(context, R.layout.m_recycler_grid_group_separator, null)
        val separatorText =
            previousIssuesViewSeparator.findViewById<TextView>(R.id.m_group_separator_text)
        separatorText.text = localeContext.getString(R.string.ui_previous_issues_title)
        val newsFeedUrl = newsFeedConfiguration?.url
        val freeFullArticleAccess = newsFeedConfiguration?.freeFullArticleAccess ?: true
        var separatorView: View? = null
        // The news section is built only when the configuration has a URL; otherwise headlinesView
        // and separatorView stay null and the container receives nulls.
        if (newsFeedUrl != null) {
            val headlinesView = HeadlinesView(context)
            this.headlinesView = headlinesView
            headlinesView.setListener(this)
            separatorView = View.inflate(context, R.layout.m_recycler_grid_group_separator, null)
            val separatorText = separatorView.findViewById<TextView>(R.id.m_group_separator_text)
            separatorText.text = localeContext.getString(R.string.ui_latest_issues_news_title)

            newsAccess = NewsAccess(
                freeFullArticleAccess,
                productTags,
                MultiEntitlementsProviderHolder.getMultiEntitlementsProvider(),
                newsFeedConfiguration?.accessEntitlementsList,
            )
            // With no factory registered the provider is null, so no listener is added and issues
            // are not held back.
            val provider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(
                newsFeedUrl,
                newsFeedConfiguration?.mergeConfig,
            )
            NewsFeedProviderFactoryHolder.factory
                ?.imageLoaderFactory(newsFeedUrl)
                ?.let { headlinesView.setImageLoaderFactory(it) }
            provider?.addListener(this)
            newsFeedProvider = provider
            // Set only when a news provider exists, so issues without news are displayed as soon
            // as they load.
            waitForNews = provider != null
        }
        // Built after the news branch because it needs the headlines view and its separator, which
        // may be null.
        latestIssueViewContainer = LatestIssueViewContainer(
            context,
            latestIssueView,
            previousIssuesViewSeparator,
            headlinesView,
            separatorView,
        )
        progressChangeReceiver.simpleListener = latestIssueViewInteractor
        issuesAdapter =
            IssuesAdapter(context, latestIssueViewContainer, false, this::onIssueClicked)

        // The loader reports back through onIssuesLoaded; refresh is first called from
        // onViewCreated.
        issuesLoader = MultiProductLoader(productTags, organizationTag)
        issuesLoader.setListener(this)

        broadcastManager = LocalBroadcastManager.getInstance(activity)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = MFragmentIssuesRecyclerGridBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Leaves the grid unset if the fragment has lost its context or the binding is missing.
        val context = context ?: return
        val binding = binding ?: return
        val recyclerView = binding.mRecyclerGrid
        // On pull, issues are synced only when the device is online; otherwise the second lambda
        // stops the refresh spinner straight away.
        lambdaRefreshController = LambdaRefreshController(binding.mIssuesRefreshContainer, {
            runIfInternet(this@ProductsFragment.context, 0, {
                LibrarySyncHolder.librarySync().syncIssues()
            }, {
                binding.mIssuesRefreshContainer.isRefreshing = false
            })
        })
        val decoration = SingleProductGridMarginDecoration(context)
        recyclerView.addItemDecoration(decoration)
        recyclerView.adapter = issuesAdapter
        recyclerGridView = recyclerView
        emptyText = binding.mEmpty
        emptyText?.text = localeContext.getString(R.string.ui_issues_empty_text)
        val layoutManager = DynamicColumnsGridLayoutManager(context)
        this.layoutManager = layoutManager
        // The latest-issue header takes a full row and every cover takes one column; with a span
        // count of 3 the header spans 3 and each cover spans 1.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (issuesAdapter.isLatestIssueView(position)) {
                    // Reads the fragment field, not the local, and falls back to one column if
                    // that field has been cleared.
                    this@ProductsFragment.layoutManager?.spanCount ?: 1
                } else {
                    1
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        issuesLoader.refresh()
        // A visible page fetches news now, while a hidden page only preloads; setUserVisibleHint
        // triggers the update once the page is shown.
        if (userVisibleHint) {
            newsFeedProvider?.update()
        } else {
            newsFeedProvider?.preload()
        }
    }

    /**
     * This and the next two handlers all pass the latest-issue view's cover image as the cover
     * view, whichever entry is given.
     */
    override fun onReadOrDownloadIssue(entry: CatalogEntry?) {
        issueSelectedCallback(
            entry,
            latestIssueView.findViewById<View?>(R.id.m_image) as ImageView
        )
    }

    override fun onCoverClick(entry: CatalogEntry?) {
        issueSelectedCallback(
            entry,
            latestIssueView.findViewById<View?>(R.id.m_image) as ImageView
        )
    }

    override fun onShowDetail(entry: CatalogEntry?) {
        issueSelectedCallback(
            entry,
            latestIssueView.findViewById<View?>(R.id.m_image) as ImageView
        )
    }

    /**
     * Only grid children that are attached now are scanned, so an issue scrolled out of view
     * yields null.
     */
    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
        val gridView = recyclerGridView ?: return null
        return (0 until gridView.childCount)
            .map { gridView.getChildAt(it) }
            .map { gridView.getChildViewHolder(it) as IssueViewHolder }
            .firstOrNull { issueId == it.issueId }
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        this.issues = issues
        if (waitForNews) {
            return
        }
        displayIssues()
    }

    /**
     * The empty text shows for both a null and an empty list, but only a non-null list reaches the
     * adapter and the column-width update.
     */
    private fun displayIssues() {
        val issues = issues
        if (issues != null && issues.isNotEmpty()) {
            emptyText?.visibility = View.GONE
        } else {
            emptyText?.visibility = View.VISIBLE
        }
        if (issues == null) {
            return
        }
        val ctx = context ?: return
        // The column width is set before the adapter gets the new list, so the rebuilt grid is
        // laid out with it.
        val maximumColumnWidth = calculateMaximumColumnWidth(ctx, issues)
        layoutManager?.setMaxColumnWidth(maximumColumnWidth)
        issuesAdapter.setIssues(issues)
    }

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // Compares the tag arrays element by element, so the same tags in another order do not
        // match.
        return Arrays.equals(tabConfiguration.getProductTags(), productTags)
    }

    override fun onHeadlineClicked(index: Int) {
        val activity = activity ?: return
        val newsAccess = newsAccess ?: return
        val newsFeedConfiguration = newsFeedConfiguration ?: return
        val newsFeedProvider = newsFeedProvider ?: return
        // Uses the last successful feed, which is the feed the headlines view was filled from, so
        // the clicked index refers to the same list.
        val newsFeed = newsFeedProvider.lastSuccessfulUpdate
        val article = newsFeed?.articles?.get(index) ?: return
        NewsArticleFragment.pushNewsArticleFragment(
            activity,
            newsAccess,
            userProfile,
            newsFeedConfiguration.articlesDisplayConfiguration,
            newsFeedConfiguration.adSlotIdentifier,
            localeContext,
            signInCallbacks,
            PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
            article,
            newsPaywall,
            groupId,
        )
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        val headlinesView = headlinesView ?: return
        // A null feed clears the headlines with an empty array, and the headline section is hidden
        // unless at least one article exists.
        headlinesView.setArticles(newsFeed?.articles ?: emptyArray<NewsArticle>())
        val hasArticles = newsFeed?.articles?.isNotEmpty() == true
        latestIssueViewContainer.setHeadlinesVisible(hasArticles)
        // The first update, with or without a feed, releases the held-back issues; later updates
        // only refresh the headlines.
        if (waitForNews) {
            waitForNews = false
            displayIssues()
        }
    }

    override fun onOpenUrl(url: String) {
        val ctx = context ?: return
        CommonIntentLauncher.openUrl(url, ctx)
    }

    override fun onDetach() {
        super.onDetach()
        issueCallbacks = null
        signInCallbacks = null
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister call in onPause so the receiver is never registered twice.
        broadcastManager?.registerReceiver(
            progressChangeReceiver,
            ProgressChangeHandler.progressFilter,
        )
        // The loader is resumed before it refreshes, matching the pause call in onPause.
        issuesLoader.resume()
        issuesLoader.refresh()
        newsAccess?.refresh()
    }

    override fun onPause() {
        super.onPause()
        broadcastManager?.unregisterReceiver(progressChangeReceiver)

        issuesLoader.pause()
    }

    private fun issueSelectedCallback(entry: CatalogEntry?, coverView: ImageView?) {
        // A null entry sends nothing; otherwise the page index travels with the selection so the
        // activity knows which page it came from.
        issueCallbacks?.onIssueSelected(entry ?: return, coverView, pageIndex)
    }

    override fun onDestroy() {
        // The provider listeners are added in onCreate and removed here, so the calls stay
        // balanced across the fragment's life.
        newsFeedProvider?.removeListener(this)
        latestIssueViewInteractor.onDestroy()
        super.onDestroy()
    }

    override fun onSignIn(entry: CatalogEntry?) {
        if (entry == null) {
            return
        }
        signInCallbacks?.onSignIn(entry)
    }

    fun onIssueClicked(view: View, issue: CatalogEntry) {
        // Expects every grid item view to contain an ImageView with this id; the cast throws
        // otherwise.
        val coverView = view.findViewById<View?>(R.id.m_image) as ImageView
        issueSelectedCallback(issue, coverView)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only becoming visible triggers a news update; becoming hidden does nothing.
        if (isVisibleToUser) {
            newsFeedProvider?.update()
        }
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(recyclerGridView)
    }

    override fun scrollToDisplayIssue(uuid: String) {
        val issues = issues ?: return
        var index = 0
        // Positions are counted in the stored issue list, and the grid is scrolled for each entry
        // whose guid matches.
        for (issue in issues) {
            if (issue.guid == uuid) {
                recyclerGridView?.scrollToPosition(index)
            }

            index += 1
        }
    }

    companion object {
        private const val KEY_ORGANIZATION_TAG = "organizationTag"

        private const val KEY_POSITION = "position"

        private const val KEY_PRODUCT_TAG = "productTag"

        private const val KEY_NEWS_FEED_CONFIGURATION = "news_feed_configuration"

        /**
         * Average cover thumbnail width of the first [MAX_NUM_ISSUES] issues, used as the
         * maximum column width of the grid.
         */
        @JvmStatic
        fun calculateMaximumColumnWidth(
            context: Context,
            newIssues: List<CatalogEntry>,
        ): Int {
            // Counts how many issues have been summed, stopping at MAX_NUM_ISSUES.
            var maxWidth = 0
            var issuesTotalWidth = 0
            for (issue in newIssues) {
                if (maxWidth >= MAX_NUM_ISSUES) {
                    break
                }
                // An issue without a cover size is measured as 0 by 0 before the thumbnail limit
                // is applied.
                val imageSize = issue.coverImageSize ?: IntSize(0, 0)
                val maximumSize = ImageLoading.maximumSizeForCoverThumbnail(context, imageSize)
                issuesTotalWidth += maximumSize.width
                maxWidth += 1
            }
            // Dividing by the number of issues summed gives the average; with widths 100, 120 and
            // 140 the total 360 divided by 3 gives 120, and with 30 issues only the first 24 are
            // summed and divided by 24.
            val flooredAverageWidth = issuesTotalWidth.toFloat() / min(MAX_NUM_ISSUES, newIssues.size)
            // The conversion to Int drops the fraction, so an average of 120.7 becomes 120.
            return flooredAverageWidth.toInt()
        }

        private const val MAX_NUM_ISSUES = 24

        @JvmStatic
        fun newInstance(
            productTags: Array<String>,
            organizationTag: String?,
            position: Int,
            newsFeedConfiguration: NewsFeedClientConfiguration?,
            groupId: String,
        ): ProductsFragment {
            // The keys written here are the ones onCreate reads back, and group_id is written
            // under the same literal key.
            val args = Bundle()
            args.putStringArray(KEY_PRODUCT_TAG, productTags)
            args.putString(KEY_ORGANIZATION_TAG, organizationTag)
            args.putInt(KEY_POSITION, position)
            args.putParcelable(KEY_NEWS_FEED_CONFIGURATION, newsFeedConfiguration)
            args.putString("group_id", groupId)
            val fragment = ProductsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
