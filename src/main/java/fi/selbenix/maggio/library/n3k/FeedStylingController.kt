/*
 * Runs feed layout on one background thread and publishes the results through Rx subjects. load
 * builds a driver for the view, positions the items, corrects banner-ad heights against their
 * rendered views, caches the output, and then emits the images followed by the layout. If the feed
 * hash and view info repeat and forceLayout is false, load emits on skipLayoutObservable instead.
 * changeItemHeight is queued on the same executor, so it edits the cached frames after any pending
 * loads and republishes them. setNewViewInfo clears the published output on the caller's thread
 * when the view info differs from the last source.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.news.NewsFeedSection
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

import java.util.concurrent.Executors

public class FeedStylingController(
        val driverFactory: DriverFactory
) {
    /**
     * When null, banner ads keep their planned heights and no later item is shifted.
     */
    public var adStorage: FrontSectionBannerAdStorage? = null
    /**
     * Set before the driver is created, so it records the last attempted layout, not only
     * successful ones.
     */
    private var source: Source? = null
    /**
     * Last produced layout; changeItemHeight mutates its frames in place.
     */
    private var layoutOutputCache: LayoutOutput? = null
    /**
     * A single thread keeps loads and height changes in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val log = StylingLog()
    /**
     * BehaviorSubject replays the latest layout to new subscribers.
     */
    private val positionedArticlesSubject = BehaviorSubject.create<LayoutOutput>()
    private val imagesSubject = BehaviorSubject.create<List<DisplayItem.Image>>()
    /**
     * PublishSubject: skip signals reach only current subscribers and are not replayed.
     */
    private val skipLayoutSubject = PublishSubject.create<Unit>()

    /**
     * Convenience overload that wraps the raw section in a FeedSectionInfo.
     */
    public fun load(
            items: Array<NewsItem>,
            feedHash: String,
            feedSection: NewsFeedSection?,
            spec: LayoutSpecification,
            assetAccess: AssetAccess,
            boundsLimit: Double,
            viewInfo: ViewInfo,
            forceLayout: Boolean,
            additionalLoggerContext: Map<String, Any>? = null) {
        load(items,
                feedHash,
                FeedSectionInfo(feedSection),
                spec,
                assetAccess,
                boundsLimit,
                viewInfo,
                forceLayout,
                additionalLoggerContext)
    }

    public fun load(
            items: Array<NewsItem>,
            feedHash: String,
            sectionInfo: FeedSectionInfo,
            spec: LayoutSpecification,
            assetAccess: AssetAccess,
            boundsLimit: Double,
            viewInfo: ViewInfo,
            forceLayout: Boolean,
            additionalLoggerContext: Map<String, Any>? = null) {
        Log.debug("Start feed layout")
        // Everything below runs on the executor, so load returns before layout finishes.
        executor.execute {
            // The context is reset on each load so entries from an earlier feed don't carry over.
            log.clearContext()
            if (additionalLoggerContext != null) {
                log.addContext(
                        additionalLoggerContext
                )
            }
            val source = Source(feedHash = feedHash, viewInfo = viewInfo)

            // Source is a data class, so this compares both feedHash and viewInfo.
            if (source == this.source && !forceLayout) {
                Log.debug("Skipping layout because source didn't change")
                skipLayoutSubject.onNext(Unit)
            } else {
                this.source = source
                val driver = driverFactory.makeDriver(assetAccess, spec, log, sectionInfo, boundsLimit, viewInfo)
                // Nothing is emitted on this path, so subscribers keep whatever layout they last
                // received.
                if (driver == null) {
                    log.warn("Couldn't create a driver for view", additionalContext = mapOf("viewInfo" to viewInfo))
                    return@execute
                }
                val positionedItems = driver.process(items, spec)
                // Must run before LayoutOutput is built and emitted, because it rewrites frame
                // heights and y positions in place.
                changeItemHeightsWithAds(positionedItems)
                val layoutOutput = LayoutOutput(
                        backgroundColor = driver.screenLayouter.backgroundColor?.toColorGroup(),
                        positionedItems = positionedItems
                )
                layoutOutputCache = layoutOutput
                val sections = positionedItems.mapNotNull {
                    val listOfArticles = mutableListOf<PositionedArticle>()
                    // Only rows that start with an article contribute images
                    if (it.firstOrNull() is ListPositionedItem.Article) {
                        it.forEach {
                            (it as? ListPositionedItem.Article)?.let {
                                listOfArticles.add(it.positionedArticle)
                            }
                        }
                        listOfArticles
                    } else {
                        null
                    }
                }
                // For example, rows [Article, BannerAd] and [SectionTitle, Article] yield only the
                // first row's article.
                val images = findImages(sections.flatten())
                // Images are published before the layout itself.
                imagesSubject.onNext(images)
                positionedArticlesSubject.onNext(layoutOutput)
            }
        }
    }

    public fun setNewViewInfo(viewInfo: ViewInfo) {
        // Runs on the caller's thread. If no load has run yet, source is null, so any viewInfo
        // triggers invalidate.
        if (source?.viewInfo != viewInfo) {
            invalidate()
        }
    }

    private fun invalidate() {
        // Empty output clears what subscribers show; layoutOutputCache and source are left as they
        // were.
        imagesSubject.onNext(listOf())
        positionedArticlesSubject.onNext(LayoutOutput(backgroundColor = null, positionedItems = listOf()))
    }

    /**
     * Resizes the items in row index.row and moves every item in later rows by the difference. For
     * example, setting a 100-high row to 150 moves all later rows down by 50. Does nothing if no
     * layout has been cached.
     */
    public fun changeItemHeight(index: NewsListIndex, newHeight: Double) {
        // Mutates cached frames on the layout executor, so it runs in order with loads.
        executor.execute {
            layoutOutputCache
                    ?.let {
                        // Stays zero until the target row is reached, so rows before it don't
                        // move.
                        var heightChange = 0.0
                        it.positionedItems.forEachIndexed { rowIndex, list ->
                            list.forEach { item ->
                                if (rowIndex == index.row) {
                                    // With several items in the row, each one is resized, but
                                    // heightChange keeps only the last item's difference.
                                    if (list.size > 1) {
                                        Log.error("This method should only used to increase the height of single item in a row")
                                    }
                                    heightChange = newHeight - item.positionedItem.frame.height
                                    item.positionedItem.frame.height = newHeight
                                } else if (rowIndex > index.row) {
                                    item.positionedItem.frame.y += heightChange
                                }
                            }
                        }
                        // Re-emits the same mutated object rather than a new one.
                        positionedArticlesSubject.onNext(it)
                    }
        }
    }

    /**
     * Walks the rows top to bottom, moving each frame down by the height error accumulated from
     * ads above it, then replacing each ad's height with its rendered height. For example, an ad
     * planned at 50 whose view measures 80 dp moves every later item down by 30.
     */
    private fun changeItemHeightsWithAds(layoutOutputs: List<List<ListPositionedItem>>) {
        adStorage?.let { storage ->
            var accumulatedHeightError = 0.0
            layoutOutputs.forEach { rowOutput ->
                rowOutput.forEach { itemOutput ->
                    when (itemOutput) {
                        is ListPositionedItem.Article -> {
                            val positionedItem = itemOutput.positionedArticle.positionedItem
                            // moving returns a shifted frame; only its y is written back to the
                            // frame.
                            val movedFrame = positionedItem.frame.moving(dx = 0.0, dy = accumulatedHeightError)
                            positionedItem.frame.y = movedFrame.y
                        }
                        is ListPositionedItem.SectionTitle -> {
                            val positionedItem = itemOutput.title.positionedItem
                            val movedFrame = positionedItem.frame.moving(dx = 0.0, dy = accumulatedHeightError)
                            positionedItem.frame.y = movedFrame.y
                        }
                        is ListPositionedItem.BannerAd -> {
                            // The ad is moved by the error from ads above it before its own
                            // difference is added.
                            val adItem = itemOutput.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
                            val positionedItem = itemOutput.bannerAd.positionedItem
                            val movedFrame = positionedItem.frame.moving(dx = 0.0, dy = accumulatedHeightError)
                            positionedItem.frame.y = movedFrame.y
                            // An ad with no stored view keeps its planned height and adds nothing
                            // to the error.
                            storage.get(adItem.id)?.let { view ->
                                val realHeight = Helpers.convertPixelsToDp(view.context, view.height.toFloat()).toDouble()
                                val previousHeight = positionedItem.frame.height
                                positionedItem.frame.height = realHeight
                                accumulatedHeightError += realHeight - previousHeight
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Identifies a layout request; an equal source lets load skip the work.
     */
    data class Source(val feedHash: String, val viewInfo: ViewInfo)

    public val imagesObservable: Observable<List<DisplayItem.Image>> get() = imagesSubject

    public val positionedArticles: Observable<LayoutOutput> get() = positionedArticlesSubject

    public val skipLayoutObservable: Observable<Unit> get() = skipLayoutSubject

}

/**
 * Only the articles' display items are searched, in list order.
 */
internal fun findImages(positionedItems: List<PositionedArticle>): List<DisplayItem.Image> {
  val displayItems = positionedItems.map { it.positionedItem.displayItem }
  return findDisplayItemImages(displayItems)
}

/**
 * Recurses depth-first into Styling children, keeping images in tree order; Text, Rectangle and
 * Spacer items contribute none.
 */
private fun findDisplayItemImages(items: List<DisplayItem>): List<DisplayItem.Image> {
  val images = mutableListOf<DisplayItem.Image>()

  items.forEach { item ->
    val found = when (item) {
      is DisplayItem.Image -> listOf(item)
      is DisplayItem.Text -> listOf()
      is DisplayItem.Rectangle -> listOf()
      is DisplayItem.Spacer -> listOf()
      is DisplayItem.Styling -> findDisplayItemImages(item.children)
    }
    images.addAll(found)
  }

  return images
}
