/*
 * Drives a pull-to-refresh news list: it picks a single- or multi-column layouter from the feed's
 * display configuration and shares it with the adapter, layout manager, span lookup and divider
 * decoration. It then maps each view model onto the progress bar, error text and list visibility.
 * A tapped article either emits its external URL on a stream for the host to open, or pushes an
 * in-app article screen. While the controller is active, scroll-driven visibility changes are
 * debounced into impression beacon posts for articles newly on screen. No beacons flow until
 * setActive(true) has been called, and after onDestroyView they stop for good.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListLayoutManager
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSpacingItemDecoration
import fi.selbenix.maggio.library.news.layouts.NewsListSpanSizeLookup
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * A pull-to-refresh gesture only calls requestFeedRefresh; the refreshed data arrives later
 * through setViewModel.
 */
class NewsListController(
    view: View,
    private val activity: Activity,
    private val imageLoaderFactory: NewsFeedFrontImageLoaderFactory,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    private val groupId: String?,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private val newsAccess: NewsAccess,
    private val userProfile: UserProfile,
    private val sectionTitle: String? = null,
    private val impressionBeaconPoster: ImpressionBeaconPoster,
    private val requestFeedRefresh: () -> Unit
) : SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the latest active flag for the beacon pipeline; combineLatest emits nothing until the
     * first setActive call.
     */
    private val isActivePublisher: BehaviorSubject<Boolean> = BehaviorSubject.create()
    /**
     * Only subscribers present at click time receive a URL, so taps made before the host
     * subscribes are lost.
     */
    private val externalUrlOpenPublisher: PublishSubject<URL> = PublishSubject.create()

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val disposeBag = CompositeDisposable()

    private val newsListContainer: SwipeRefreshLayout = view.findViewById(R.id.m_news_list_refresh_container)
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall

    var recyclerView: RecyclerView = view.findViewById(R.id.m_news_grid)
    private val progressBar: ProgressBar = view.findViewById(R.id.m_news_progressbar)
    private val loadingFailedView: TextView = view.findViewById(R.id.m_news_loading_failed)
    /**
     * Assigned in init because the adapter needs the layouter and the onArticleClick reference
     * built there.
     */
    private val newsListAdapter: NewsListAdapter

    var isActive: Boolean = false
        private set

    var signInCallbacks: SignInCallbacks? = null

    init {
        newsListContainer.setOnRefreshListener(this)
        loadingFailedView.text = localeContext.getString(R.string.ui_news_loading_failed_text)

        // Construction fails if either the list configuration or its display config is missing.
        val listDisplayConfig = feedConfiguration.listConfiguration?.listDisplayConfig ?: throw IllegalStateException("news list display configuration is null")
        val gridView = recyclerView
        // The width is read each time the provider is called, so it follows the list's latest
        // measurement rather than a value fixed at construction.
        val availableWidthProvider = { Helpers.convertPixelsToDp(activity, gridView.measuredWidth.toFloat()).toInt() }
        val shouldUseSingleColumnLayout = shouldUseSingleColumnLayout(activity, listDisplayConfig)
        val layouter: NewsListColumnLayouter = if (shouldUseSingleColumnLayout) {
            NewsListSingleColumnLayouter(activity, availableWidthProvider, listDisplayConfig)
        } else {
            NewsListMultiColumnLayouter(activity, availableWidthProvider, listDisplayConfig)
        }

        val styleFactory = NewsListCellStyleFactory(listDisplayConfig, activity)
        newsListAdapter = NewsListAdapter(activity, styleFactory, this::onArticleClick, layouter, imageLoaderFactory, bannerAdViewProvider)
        recyclerView.adapter = newsListAdapter

        val layoutManager = NewsListLayoutManager(activity, layouter)
        // The span lookup uses the same layouter as the adapter and manager, so cell widths match
        // the chosen column layout.
        layoutManager.spanSizeLookup = NewsListSpanSizeLookup(newsListAdapter, layouter)
        recyclerView.layoutManager = layoutManager

        // This must follow the adapter assignment, because the pipeline subscribes to the
        // adapter's visibleViewsChanged.
        setUpImpressionBeacons(layoutManager)

        val drawable = activity.resources.getDrawable(R.drawable.m_news_small_items_divider, null)!!
        recyclerView.addItemDecoration(NewsListSpacingItemDecoration(layouter, drawable) { viewType ->
            if (viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal) {
                -1
            } else {
                // Full-width text cells pass -1, which as an Android colour int is opaque white;
                // all other view types get the light grey.
                Color.parseColor("#ebebeb")
            }
        })

        if (shouldUseSingleColumnLayout) {
            val display = ImageLoading.displaySize(activity)
            // Only the single-column layout gets side padding, and only when it is positive; the
            // existing top and bottom padding are kept.
            val paddingPixels = NewsListSingleColumnLayouter.paddingInPixels(activity, display.width)
            if (paddingPixels > 0) {
                recyclerView.setPadding(paddingPixels, recyclerView.paddingTop, paddingPixels, recyclerView.paddingBottom)
            }
        }

        view.setBackgroundColor(listDisplayConfig.listBackgroundColor)
    }

    /**
     * An external browser URL takes precedence over the in-app screen; signInCallbacks is read at
     * click time, so setting it after construction still applies.
     */
    internal fun onArticleClick(article: NewsArticle) {
        val url = article.externalBrowserUrl
        if (url != null) {
            externalUrlOpenPublisher.onNext(url)
        } else {
            NewsArticleFragment.pushNewsArticleFragment(
                activity,
                newsAccess,
                userProfile,
                feedConfiguration.articlesDisplayConfiguration,
                feedConfiguration.adSlotIdentifier,
                localeContext,
                signInCallbacks,
                PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                article,
                newsPaywall,
                groupId,
                forcedBackTitle = sectionTitle
            )
        }
    }

    private fun setUpImpressionBeacons(layoutManager: NewsListLayoutManager) {
        // visible is every article on screen at the last emission; new is the subset that was not
        // on screen in the emission before it.
        data class VisibleArticles(val visible: Collection<NewsArticle>, val new: Collection<NewsArticle>)

        val emptyCollection: Collection<NewsArticle> = emptyList()
        // Visible positions 0..3 followed by 2..5 post beacons only for the articles at positions
        // 4 and 5; distinctUntilChanged drops repeats of the same range, so an unchanged range
        // posts nothing.
        Observable.combineLatest(isActivePublisher, newsListAdapter.visibleViewsChanged) { active, _ -> active }
            .filter { it }
            .debounce(300, TimeUnit.MILLISECONDS)
            .map {
                (layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition())
            }
            .distinctUntilChanged()
            .map { indices ->
                val listItems = newsListAdapter.listItems
                // Before any content is set, nothing counts as visible, so the next real emission
                // treats every article on screen as new.
                if (listItems == null) {
                    emptyCollection
                } else {
                    // Positions index listItems directly; null entries and items whose type is not
                    // ARTICLE are dropped.
                    indices.map { listItems[it] }
                        .filterNotNull()
                        .map { if (it.type == NewsListAdapter.ListItemType.ARTICLE) it.item as NewsArticle else null }
                        .filterNotNull()
                }
            }
            // Only articles that were not visible in the previous emission count as new.
            .scan(VisibleArticles(emptyCollection, emptyCollection)) { previous, visibleArticles ->
                val old = previous.visible.map { it.id }.toSet()
                // Matching is by id, so an article still on screen does not fire again even if its
                // object was replaced.
                VisibleArticles(visibleArticles, visibleArticles.filterNot { old.contains(it.id) })
            }
            .map { it.new.flatMap { article -> article.impressionBeacons ?: emptyList() } }
            .subscribeBy { impressionBeaconPoster.postToBeacons(it) }
            .disposeIn(disposeBag)
    }

    /**
     * Passing false stops beacons through the filter. Passing true again with the same visible
     * range posts nothing, because distinctUntilChanged still holds that range.
     */
    fun setActive(isActive: Boolean) {
        this.isActive = isActive
        isActivePublisher.onNext(isActive)
    }

    fun setViewModel(viewModel: ViewModel) {
        // INVISIBLE rather than GONE keeps each view's space in the layout.
        progressBar.visibility = if (viewModel.isProgressBarVisible) View.VISIBLE else View.INVISIBLE
        loadingFailedView.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer.visibility = if (viewModel.isGridViewVisible) View.VISIBLE else View.INVISIBLE
        // The refresh spinner follows the progress flag, so a finished load also ends a
        // pull-to-refresh.
        newsListContainer.isRefreshing = viewModel.isProgressBarVisible
        // A null feed leaves the adapter's current content in place.
        viewModel.newsFeed?.let {
            newsListAdapter.setContentWithResponse(it)
        }
    }

    /**
     * Stops only the spinner; visibility and content are left unchanged.
     */
    fun cancelRefreshing() {
        newsListContainer.isRefreshing = false
    }

    /**
     * The subject is exposed only as an Observable, so callers can subscribe but cannot emit.
     */
    val externalUrlOpenObservable: Observable<URL>
        get() = externalUrlOpenPublisher

    /**
     * Rebinds every item, for example after the screen is rotated.
     */
    fun onConfigurationChanged() {
        newsListAdapter.notifyDataSetChanged()
    }

    fun onDestroyView() {
        // The beacon subscription is created only in init, so after this call no impressions are
        // posted for this instance.
        disposeBag.clear()
    }

    override fun onRefresh() {
        // The feed refresh is delegated to the host.
        requestFeedRefresh.invoke()
    }

    fun scrollToTop() {
        // Jumps to the first item without animating.
        recyclerView.scrollToPosition(0)
    }
}
