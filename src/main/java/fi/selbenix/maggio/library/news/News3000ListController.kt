/*
 * Drives a News3000 front section laid out as rows of item rectangles inside a vertical scroll
 * view. Display metrics, the feed, the selected layout specification and a force flag are combined
 * into layout passes that the feed styling controller loads; when the layout view provider reports
 * new positioned articles, the list fetches per-row frames from its delegate, sizes the content
 * view and shows a row scroll controller only for rows near the viewport, recycling them through a
 * pool as rows scroll in and out. Taps, article opening, refresh requests and visible articles
 * flow out through subjects, and onDestroyView drops view references and subscriptions.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.joroistenlehti.R
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.MutableLayoutPoint
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Given a set of layout rectangles, normalize their vertical origin to start from zero.
 */
internal fun normalizeYOrigin(rects: List<LayoutRect>): List<LayoutRect> {
    // Starting from Double.MAX_VALUE keeps the fold correct for any input; an empty list maps to
    // an empty result, so the seed is never applied. Example: rects at y 120 and 150 become y 0
    // and 30.
    val minY = rects.fold(Double.MAX_VALUE) { currentMin, rect -> min(currentMin, rect.y) }
    return rects.map { rect -> rect.moving(0.0, -minY) }
}


/**
 * Acts both as the pull-to-refresh listener and as the delegate of each row scroll controller,
 * forwarding row requests to its own delegate with the row index added.
 */
@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class News3000ListController(
    private val activity: Activity,
    private val newsAccess: NewsAccess,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private val section: String,
    private val groupId: String?,
    private val id: String,
    val view: View,
    private val feedUrl: String?,
    private val feedProvider: NewsFeedProvider? = null,
    private val dynamicContent: Boolean = false,
    private val forcedBackTitle: String? = null,
    private val precacheImages: Boolean = true,
    private val articleOpener: ((NewsArticle) -> Unit)? = null,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    private val isAuthContent: Boolean = false,
) : SwipeRefreshLayout.OnRefreshListener, News3000RowScrollViewController.News3000RowScrollViewControllerDelegate {

    /**
     * Outer list of itemFrames is rows and inner list is items in a row, in layout points; every
     * NewsListIndex passed back uses those same row and item positions.
     */
    interface News3000ListControllerDelegate {
        fun itemFrames(controller: News3000ListController): List<List<LayoutRect>>

        fun viewAt(index: NewsListIndex, controller: News3000ListController): NewsItemView

        fun releaseView(view: NewsItemView, controller: News3000ListController)

        /**
         * Called with item index 0, since the background is asked per row.
         */
        fun scrollableBackground(index: NewsListIndex, controller: News3000ListController): Int?
        fun didSelectItem(point: LayoutPoint, controller: News3000ListController) : SelectionItemAction?
    }

    /**
     * rect is the screen in dp with origin zero, screenSize is in pixels, and textScale is
     * scaledDensity divided by density. Example: 360x640 dp at density 3 gives a screenSize of
     * 1080x1920.
     */
    data class DisplayInfo(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val screenSize: Size
    )

    data class LayoutPassSpecification(
        val displayInfo: DisplayInfo,
        val feed : NewsFeed,
        val configSelection: ConfigSelector.Selection,
        val forceUpdate: Boolean,
    )

    /**
     * Only built from a LayoutPassSpecification whose selection carries a specification, so
     * news3000Config is never absent here.
     */
    data class N3KSourceData(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val feed: NewsFeed,
        val news3000Config: LayoutSpecification,
        val forceUpdate: Boolean
    )

    /**
     * Last non-null feed seen by onFeedUpdated, used to skip re-emitting an equal feed and to
     * build the loaded view model on skipped layouts.
     */
    private var feed: NewsFeed? = null
    private val externalUrlOpenPublisher = PublishSubject.create<URL>()
    private val requestFeedRefreshPublisher = PublishSubject.create<Unit>()
    /**
     * Replaced on each positionedArticles emission; indexed by row then item when mapping visible
     * indexes to articles.
     */
    private var positionedItems: List<List<ListPositionedItem>> = emptyList()
    /**
     * View references stay nullable because onDestroyView clears them; every later use goes
     * through a null check and becomes a no-op.
     */
    private var scrollView: NestedScrollView? = view.findViewById(R.id.m_n3k_content_scroll_view)
    private var contentView: TouchInterceptorFrameLayout? = view.findViewById(R.id.m_n3k_content_view)
    private var progressBar: ProgressBar? = view.findViewById(R.id.m_news_progressbar)
    private var loadingFailedView: TextView? = view.findViewById(R.id.m_news_loading_failed)
    private var newsListContainer: SwipeRefreshLayout? = view.findViewById(R.id.m_news_list_refresh_container)
    private val cpuPoolExecutor = ExecutorPool.cpuPoolExecutor
    /**
     * When no styling controller exists for this id, no layout view provider or delegate is
     * created and the list never renders rows.
     */
    private var feedStylingController: FeedStylingController? = FeedStylingControllerHolder.getFeedStylingController(id)
    /**
     * Points at the layout view provider once init runs; every delegate call tolerates the
     * referent being gone.
     */
    private var delegate: WeakReference<News3000ListControllerDelegate> = WeakReference(null)
    /**
     * frames holds item rects per row, rowFrames the union of each row, kept index-aligned by
     * reloadItems.
     */
    private var frames: List<List<LayoutRect>> = emptyList()
    private var rowFrames: List<LayoutRect> = emptyList()
    /**
     * Rows currently displayed, keyed by row index; recycled controllers move to the unused pool
     * and are reused before creating new ones.
     */
    private val rowViewControllers: MutableMap<Int, News3000RowScrollViewController> = mutableMapOf()
    private val unusedRowViewControllers = mutableListOf<News3000RowScrollViewController>()
    private val disposeBag = CompositeDisposable()
    private val displayInfoPublishSubject = PublishSubject.create<DisplayInfo>()
    private val newsFeedPublishSubject = PublishSubject.create<NewsFeed>()
    private val appConfigPublishSubject = PublishSubject.create<AppConfig>()
    /**
     * combineLatest emits nothing until this has a value, which is why init pushes false; true
     * forces a pass that reuses the cached feed.
     */
    private val updatePublishSubject = PublishSubject.create<Boolean>()

    /**
     * Runs delayed image precaching on the main looper.
     */
    val delayHandler = Handler(Looper.getMainLooper())

    /**
     * Emits a new layout pass whenever any of the four sources emits, once each has emitted at
     * least one value.
     */
    private val combinedNewsObservable = Observable.combineLatest(
        displayInfoPublishSubject,
        newsFeedPublishSubject,
        ConfigSelectorHolder.specObservable,
        updatePublishSubject
    ) { displayInfo, feed, selectedSpec, updateForced -> LayoutPassSpecification(displayInfo, feed, selectedSpec, updateForced) }
        .flatMapMaybe {
            // Maybe.never drops passes whose selection has no specification rather than ending the
            // stream.
            val specification = it.configSelection.specification ?: return@flatMapMaybe Maybe.never()
            val displayInfo = it.displayInfo
            Maybe.just(N3KSourceData(displayInfo.rect, displayInfo.density, displayInfo.textScale, it.feed, specification, it.forceUpdate))
        }

    /**
     * Scratch rect overwritten for each row in visibleRowsWithExtraHeightRatio, so that method
     * must not run concurrently.
     */
    private val rowFrame = Rect()
    private val screenScale = Helpers.getDisplayDpiScaleCeiled(activity)
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val newsPaywall = NewsPaywallHolder.paywall
    private val visibleIndexesOnScrollingChangedPublisher = PublishSubject.create<Set<Int>>()
    private val visibleNewsArticlesPublisher = PublishSubject.create<Collection<NewsArticle>>()

    private val urlMaker: News3000ImageURLMaker

    internal var imageCacher: News3000ImageCacher? = null
    private var layoutViewProvider: News3000LayoutViewProvider? = null

    /**
     * Wiring order matters: subscriptions are attached before the first display info and force
     * flag are pushed, so the initial layout pass is observed.
     */
    init {
        val configuration = view.resources.configuration
        val displayInfo = configuration.displayInfo()

        feedStylingController?.adStorage = bannerAdViewProvider?.bannerAdViews

        val screenSize = displayInfo.screenSize
        urlMaker = News3000ImageURLMaker(screenSize = screenSize, screenScale = screenScale)
        if (precacheImages) {
            imageCacher = News3000ImageCacher(urlMaker, { PicassoCacheWarmer.precacheImages(it) })
        }

        // Lets the provider's click callback reach this controller only while something else still
        // references it; otherwise the click reports false.
        val weakReference = WeakReference(this)
        feedStylingController?.let { controller ->
            layoutViewProvider = News3000LayoutViewProvider(
                view.context,
                urlMaker,
                controller,
                { article -> weakReference.get()?.onArticleClick(article) ?: false },
                { url ->
                    Provider.universalLinkOpener.value?.let { opener ->
                        Log.info("Trying to open URL from front section item: $url")
                        // Result of the opener decides the action; with no universal link opener
                        // the tap is reported as not handled.
                        opener.tryToOpenUniversalLink(url) { }
                    } ?: SelectionItemAction.NOT_HANDLED
                },
                bannerAdViewProvider
            )

            // Saved-article changes rerun layout: authenticated content requests a fresh feed,
            // other content re-emits true to force a pass on the cached feed; distinctUntilChanged
            // ignores repeated equal lists.
            controller.driverFactory.savedArticles.currentArticles
                .distinctUntilChanged()
                .subscribeBy(onNext = {
                    if (isAuthContent) {
                        // Force reload instead of fetching from old state
                        onRefresh()
                    } else {
                        // Force update with cached feed
                        updatePublishSubject.onNext(true)
                    }
                })
                .disposeIn(disposeBag)

            // Each new set of positioned articles triggers a full row rebuild on the UI thread.
            layoutViewProvider?.let {
                it.positionedArticlesChangedObservable.subscribeBy(onNext = {
                    reload()
                })
                    .disposeIn(disposeBag)
            }

            // Each emission schedules its own precache two seconds later; imageCacher is null when
            // precaching is disabled, making the runnable a no-op.
            controller.imagesObservable.subscribeBy(onNext = {
                val handler = delayHandler
                val runnable = Runnable {
                    imageCacher?.cacheImages(it)
                }
                handler.postDelayed(runnable, 2000)

            })
                .disposeIn(disposeBag)

            // When layout is skipped, the loaded state is still shown using whatever feed was last
            // stored, which may be null.
            controller.skipLayoutObservable.subscribeBy(onNext = {
                setViewModel(ViewModel.newLoadedViewModel(feed))
            })
                .disposeIn(disposeBag)

            // Stores the positioned rows for visible-article lookups and applies any feed-supplied
            // background.
            controller.positionedArticles.subscribeBy(onNext = {
                positionedItems = it.positionedItems
                it.backgroundColor?.let {
                    setBackgroundColor(it.colorForCurrentTheme(contentView?.context))
                }
            }).disposeIn(disposeBag)
        }

        // Delegate stays empty unless the layout view provider was created above.
        layoutViewProvider?.let {
            delegate = WeakReference(it)
        }

        contentView?.let {
            it.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(it.context))
        }

        // Diffs visible rows against displayed rows. Example: displayed {2,3,4}, visible [3,4,5]
        // recycles row 2 and displays row 5.
        scrollView?.setOnScrollChangeListener { nestedScrollView: NestedScrollView?, _: Int, _: Int, _: Int, _: Int ->
            val visibleRows = visibleRows
            val previousRows = rowViewControllers.keys
            val rowsToRemove = previousRows.minus(visibleRows)
            val rowsToAdd = visibleRows.minus(previousRows)
            recycleRowScrollers(rowsToRemove)
            rowsToAdd.forEach(::displayRowScroller)
            // Visible indexes are only reported when the displayed row set actually changed.
            if (rowsToRemove.isNotEmpty() || rowsToAdd.isNotEmpty()) {
                postVisibleIndexesAfterVisibleRowsChanged()
            }
            Unit
        }
        newsListContainer?.setOnRefreshListener(this)
        contentView?.isClickable = true
        // Returns true only when the tap resolved to something other than NOT_HANDLED.
        contentView?.tapHandler = {
            tapAction(it) != SelectionItemAction.NOT_HANDLED
        }

        // A previous right or bottom of zero means this is the first layout with a real size, so
        // rows are rebuilt now that measured dimensions exist.
        scrollView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, oldRight, oldBottom ->
            if (oldRight == 0 || oldBottom == 0) {
                reloadItems()
            }
        }
        userProfile.addAppConfigListener {
            val appConfig = userProfile.appConfig
            appConfigPublishSubject.onNext(appConfig)
        }

        // Layout passes are ignored when the specification is disabled, the feed has no items, or
        // no cached asset access is available.
        combinedNewsObservable.subscribeBy(onNext = {
            if (it.news3000Config.enable) {
                val items = it.feed.items ?: return@subscribeBy
                val safeAssets = AssetPackHolder.cachingAssetAccess ?: return@subscribeBy
                feedStylingController?.run {
                    // A random content hash is used when the feed provides none.
                    load(items,
                        it.feed.contentHash ?: UUID.randomUUID().toString(),
                        it.feed.section,
                        it.news3000Config,
                        safeAssets,
                        it.textScale,
                        ViewInfo(view.context.colorMode(), it.density, it.rect),
                        it.forceUpdate,
                        mapOf("feedURL" to (feedUrl ?: ""))
                    )
                }
            }
        })
            .disposeIn(disposeBag)

        // Gives the styling controller view info before the first layout pass arrives.
        feedStylingController?.setNewViewInfo(ViewInfo(view.context.colorMode(), displayInfo.density, displayInfo.rect))
        // First display info is pushed from the CPU pool, so layout passes start off the main
        // thread.
        cpuPoolExecutor.execute {
            userProfile.appConfig?.let { appConfigPublishSubject.onNext(it) }
            displayInfoPublishSubject.onNext(displayInfo)
        }
        // Waits 300 ms of scroll quiet, drops repeated row sets, then maps rows to visible item
        // indexes and finally to articles.
        visibleIndexesOnScrollingChangedPublisher
            .debounce(300, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .map { visibleIndexesOnRows(it) }
            .map { articlesForIndexes(it) }
            .subscribe(visibleNewsArticlesPublisher)
        updatePublishSubject.onNext(false)

        loadingFailedView?.text = localeContext.getString(R.string.ui_news_loading_failed_text)
    }

    /**
     * Displayed rows include a 10% margin of the viewport height so rows are ready slightly before
     * they scroll into view.
     */
    private val visibleRows: List<Int>
        get() = visibleRowsWithExtraHeightRatio(0.1)

    /**
     * Indexes outside positionedItems and items without an article are silently skipped.
     */
    private fun articlesForIndexes(newsListIndexes: Collection<NewsListIndex>): List<NewsArticle> {
        return newsListIndexes.mapNotNull {
            val row = positionedItems.getOrNull(it.row)
            val item = row?.getOrNull(it.item)
            item?.article?.articleItem?.articleInfo?.article
        }
    }

    /**
     * Reuses the most recently recycled controller, creating one only when the pool is empty.
     */
    private fun dequeueRowScroller() : News3000RowScrollViewController {
        return unusedRowViewControllers.removeLastOrNull() ?: News3000RowScrollViewController(view.context)
    }

    override fun scrollableBackground(rowViewController: News3000RowScrollViewController): Int? {
        return delegate.get()?.scrollableBackground(NewsListIndex(rowViewController.rowIndex, 0), this@News3000ListController)
    }

    /**
     * Precedence: an external browser URL wins, then the injected article opener, then the single
     * article reader, and otherwise a news article fragment is pushed.
     */
    internal fun onArticleClick(newsArticle: NewsArticle): Boolean {
        val externalBrowserUrl = newsArticle.externalBrowserUrl
        if (externalBrowserUrl != null) {
            externalUrlOpenPublisher.onNext(externalBrowserUrl)
            return true
        }
        val articleOpener = articleOpener
        val result = if (articleOpener != null) {
            articleOpener.invoke(newsArticle)
            true
        } else if (Provider.useSingleArticleReader.value) {
            // The single reader path requires articlesDisplayConfiguration and throws if it is
            // null.
            val feedClientConfiguration = this@News3000ListController.feedConfiguration
            NewsArticleReaderFragment.pushArticleFragment(
                this@News3000ListController.activity,
                newsArticle,
                feedClientConfiguration.articlesDisplayConfiguration!!,
                section,
                PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                PaywallContext(newsPaywall, newsAccess, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, userProfile, null, localeContext)
            )
        } else {
            // Dynamic content is passed only when the flag is set and both feedUrl and
            // feedProvider are present.
            val dynamicContentToUse = if (dynamicContent && (feedUrl != null && feedProvider != null)) {
                NewsArticleFragment.DynamicFeedContent(feedUrl, feedProvider)
            } else {
                null
            }
            val feedClientConfiguration = this@News3000ListController.feedConfiguration
            val articlesDisplayConfiguration = feedClientConfiguration.articlesDisplayConfiguration
            val adSlotIdentifier = feedClientConfiguration.adSlotIdentifier
            val activity = this@News3000ListController.activity
            NewsArticleFragment.pushNewsArticleFragment(
                activity,
                newsAccess,
                userProfile,
                articlesDisplayConfiguration,
                adSlotIdentifier,
                localeContext,
                null,
                PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                newsArticle,
                newsPaywall,
                groupId,
                false,
                false,
                false,
                forcedBackTitle,
                dynamicContentToUse
            )
        }
        return result
    }

    /**
     * Uses a zero margin so only rows overlapping the actual viewport are reported, unlike the
     * display margin.
     */
    private fun postVisibleIndexesAfterVisibleRowsChanged() {
        visibleIndexesOnScrollingChangedPublisher.onNext(visibleRowsWithExtraHeightRatio(0.0).toSet())
    }

    /**
     * reloadItems asserts the main thread, so rebuilding is handed to the UI thread executor.
     */
    private fun reload() {
        UiThreadExecutor.execute {
            reloadItems()
            postVisibleIndexesAfterVisibleRowsChanged()
        }
    }

    /**
     * Rebuilds all rows: recycles displayed rows, refetches frames, derives row unions and total
     * height, then displays the visible rows.
     */
    private fun reloadItems() {
        Assertions.assertMainThread()
        val contentView = this.contentView ?: return
        removeAllViews()

        (delegate.get()?.itemFrames(this) ?: emptyList<List<LayoutRect>>()).let { newFrames ->
            if (frames != newFrames) {
                bannerAdViewProvider?.invalidateWithoutResizeCallbacks()
            }
            frames = newFrames
        }
        // An empty row becomes LayoutRect.zero so rowFrames stays index-aligned with frames.
        rowFrames = frames.map { if (it.isEmpty()) LayoutRect.zero else it.reduce { a, b -> a.union(b) } }

        // Total height is the union of all rows converted to pixels; with no rows the method stops
        // and leaves the previous content size. Example: rows ending at 800 points set the height
        // to 800 points in pixels.
        val fullHeight = rowFrames.fold<LayoutRect, LayoutRect?>(null, { x, y -> if (x == null) y else x.union(y) })?.let {
            it.maxY.dpToPixels()
        } ?: return
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fullHeight.toInt())
        contentView.layoutParams = params

        val rows = visibleRows
        rows.forEach(::displayRowScroller)
    }

    private fun removeAllViews() {
        // Keys are copied first because recycling removes entries from the map being iterated.
        rowViewControllers.keys.toIntArray().forEach(::recycleRowScroller)
    }

    /**
     * Moves a row controller from the displayed map to the pool after detaching it and resetting
     * its state; an unknown row is logged and ignored.
     */
    private fun recycleRowScroller(rowIdx: Int) {
        val previous = rowViewControllers.get(rowIdx) ?: run {
            Log.error("No scroller found at $rowIdx")
            return
        }
        previous.removeFromParent()
        previous.prepareForReuse()
        rowViewControllers.remove(rowIdx)
        unusedRowViewControllers.add(previous)
    }

    private fun recycleRowScrollers(rowIdxes: Iterable<Int>) {
        rowIdxes.forEach(::recycleRowScroller)
    }

    private fun addChild(rowScrollViewController: News3000RowScrollViewController) {
        val contentView = this.contentView ?: return
        contentView.addView(rowScrollViewController.scrollView)
    }

    /**
     * Requires row to be a valid index into frames and rowFrames; the frame uses the row's y and
     * height in points and the whole view width.
     */
    private fun displayRowScroller(row: Int) {
        val rowViewController = dequeueRowScroller()
        rowViewController.setRowData(frames[row], row)
        rowViewController.delegate  = WeakReference(this)
        rowViewControllers[row] = rowViewController
        addChild(rowViewController)
        rowViewController.scrollView.setFrame(x = 0.0, y = rowFrames[row].y, width = view.width.toDouble().pxToPoints(), height = rowFrames[row].height)
        rowViewController.reloadItems()
    }

    fun scrollToTop() {
        scrollView?.scrollTo(0, 0)
    }

    /**
     * Finds the first row whose pixel rect contains the touch, shifts the point by that row's
     * horizontal scroll, and asks the delegate what the point selects.
     */
    private fun tapAction(event: MotionEvent?): SelectionItemAction {
        if (event?.action != MotionEvent.ACTION_UP) {
            // Respond only to touch-up events
            return SelectionItemAction.NOT_HANDLED
        }
        val x = event.x
        val y = event.y
        // indexOfFirst yields -1 when no row matches, which finds no controller and returns
        // NOT_HANDLED.
        val controller = rowFrames.indexOfFirst({
            it.toAndroidRectInPixels().contains(x.toInt(), y.toInt())
        }).let(rowViewControllers::get) ?: return SelectionItemAction.NOT_HANDLED

        val point = MutableLayoutPoint(x.toDouble().pxToPoints(), y.toDouble().pxToPoints())
        val movedPoint = point.moving(controller.scrollView.scrollX.toDouble().pxToPoints(), 0.0)
        return delegate.get()?.didSelectItem(movedPoint, this@News3000ListController) ?: SelectionItemAction.NOT_HANDLED
    }

    /**
     * After this call view-dependent methods become no-ops, subscriptions are cleared, and
     * dynamic-content lists also drop the shared styling controller for this id.
     */
    fun onDestroyView() {
        scrollView = null
        contentView = null
        progressBar = null
        loadingFailedView = null
        newsListContainer = null
        layoutViewProvider = null
        feedStylingController = null
        disposeBag.clear()

        if (dynamicContent) {
            FeedStylingControllerHolder.invalidateFeedStylingController(id)
        }
    }

    private fun Configuration.displayInfo(): DisplayInfo {
        val displayMetrics = view.resources.displayMetrics
        val dpWidth = screenWidthDp
        val dpHeight = screenHeightDp
        return DisplayInfo(
            rect = LayoutRect(
                x = 0.0,
                y = 0.0,
                width = dpWidth.toDouble(),
                height = dpHeight.toDouble()
            ),
            density = displayMetrics.density.toDouble(),
            textScale = (displayMetrics.scaledDensity / displayMetrics.density).toDouble(),
            screenSize = Size(
                width = dpWidth.toDouble() * displayMetrics.density.toDouble(),
                height = dpHeight.toDouble() * displayMetrics.density.toDouble()
            )
        )
    }

    /**
     * Rows without a displayed controller contribute no indexes.
     */
    private fun visibleIndexesOnRows(visibleRows: Set<Int>): Set<NewsListIndex> {
        return mutableSetOf<NewsListIndex>().also {
            visibleRows.forEach { rowIdx ->
                rowViewControllers[rowIdx]?.let { controller ->
                    controller.visibleIndexes.forEach { item ->
                        it.add(NewsListIndex(rowIdx, item))
                    }
                }
            }
        }
    }

    /**
     * Returns indexes of rows whose pixel rect intersects the viewport grown by extraHeight above
     * and twice that below. Example: height 2000, ratio 0.1, scrollY 500 gives a window from 300
     * to 2900.
     */
    private fun visibleRowsWithExtraHeightRatio(extraHeightRatio: Double): List<Int> {
        // Without a scroll view no rows are visible.
        val scrollView = this.scrollView ?: return emptyList()
        val width = scrollView.measuredWidth
        val height = scrollView.measuredHeight
        val y = scrollView.scrollY
        val extraHeight = (height * extraHeightRatio).toInt()
        val scrollViewInParentInPixels = Rect(0, y - extraHeight, width, y + height + extraHeight*2)
        return rowFrames.withIndex().mapNotNull {
            it.value.toAndroidRectInPixels(rowFrame)
            if (scrollViewInParentInPixels.intersects(rowFrame.left, rowFrame.top, rowFrame.right, rowFrame.bottom)) {
                it.index
            } else {
                null
            }
        }
    }

    val externalUrlOpenObservable: Observable<URL> = externalUrlOpenPublisher
    val requestFeedRefreshObservable: Observable<Unit> = requestFeedRefreshPublisher
    val visibleNewsArticlesObservable: Observable<Collection<NewsArticle>> = visibleNewsArticlesPublisher

    fun cancelRefreshing() {
        newsListContainer?.isRefreshing = false
    }

    /**
     * The progress bar is always hidden; loading progress is shown through the refresh spinner
     * instead.
     */
    fun setViewModel(viewModel: ViewModel) {
        progressBar?.visibility = View.INVISIBLE
        loadingFailedView?.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        val isRefreshing = viewModel.isProgressBarVisible || viewModel.isRefreshing
        newsListContainer?.setRefreshing(isRefreshing)
    }

    override fun onRefresh() {
        requestFeedRefreshPublisher.onNext(Unit)
    }

    /**
     * Always updates the loaded state, ignores a null feed, and only republishes and preloads ads
     * when the feed differs from the stored one.
     */
    fun onFeedUpdated(feed: NewsFeed?) {
        setViewModel(ViewModel.newLoadedViewModel(feed))
        val oldFeed = this.feed
        if (feed == null)return
        if (oldFeed == null || oldFeed != feed) {
            this.feed = feed
            // Published on the CPU pool like the initial display info, keeping layout passes off
            // the main thread.
            cpuPoolExecutor.execute {
                newsFeedPublishSubject.onNext(feed)
            }
            feed.bannerAds?.let {
                bannerAdViewProvider?.preloadAds(it.toList())
            }
        }
    }

    /**
     * The URL maker and styling controller are updated before the new display info is published,
     * so the resulting layout pass sees the new size.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        val displayInfo = newConfig.displayInfo()
        urlMaker.updateScreenSize(displayInfo.screenSize)
        feedStylingController?.setNewViewInfo(ViewInfo(view.context.colorMode(), displayInfo.density, displayInfo.rect))
        displayInfoPublishSubject.onNext(displayInfo)
    }

    fun viewDidAppear() {
        layoutViewProvider?.viewDidAppear()
    }
    fun viewDidDisappear() {
        layoutViewProvider?.viewDidDisappear()
    }
    fun setBackgroundColor(color: Int) {
        view.setBackgroundColor(color)
        scrollView?.setBackgroundColor(color)
        contentView?.setBackgroundColor(color)
    }

    /**
     * Row controllers call this with their own row index, which must exist in frames.
     */
    override fun itemFrames(rowViewController: News3000RowScrollViewController): List<LayoutRect> {
        return frames[rowViewController.rowIndex]
    }

    /**
     * Throws IllegalStateException when the delegate is gone, since a row cannot render without a
     * view.
     */
    override fun viewAt(i: Int, rowViewController: News3000RowScrollViewController): NewsItemView {
        return delegate.get()?.viewAt(NewsListIndex(rowViewController.rowIndex, i), this@News3000ListController) ?:
                throw IllegalStateException("Delegate was nil but received a delegate call from a row")
    }

    /**
     * Silently dropped when the delegate is gone.
     */
    override fun releaseView(view: NewsItemView, rowViewController: News3000RowScrollViewController) {
        delegate.get()?.releaseView(view, this)
    }
}
