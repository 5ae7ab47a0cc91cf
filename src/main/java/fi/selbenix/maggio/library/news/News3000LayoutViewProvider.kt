/*
 * Turns a computed news-feed layout into Android views and resolves taps on that feed. While the
 * subscription made in viewDidAppear is active, each LayoutOutput from the styling controller
 * replaces the stored layout, and positionedArticlesChangedObservable fires. The list controller
 * then calls the delegate methods for frames, views, backgrounds and releases, and each call reads
 * that stored layout by row and item index. View trees are built recursively from display items
 * out of a shared view pool, and releaseView hands the child views back to it. A tap first
 * searches the live views for a clickable text span, then hit-tests the layout tree and acts on
 * the type of its tap target.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.joroistenlehti.R
import fi.selbenix.common.Assertions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EdgeInsets
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.frame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.concurrent.Executor
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Delegate for News3000ListController. articleTapHandler returns whether it presented the article.
 * urlTapHandler gets the first chance at every URL, and only its NOT_HANDLED result makes this
 * class open the URL itself. When bannerAdViewProvider is null, banner rows get only their styled
 * frame and no ad.
 */
class News3000LayoutViewProvider(
    internal val context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    internal val feedStylingController: FeedStylingController,
    private val articleTapHandler: (NewsArticle) -> Boolean,
    private val urlTapHandler: (String) -> SelectionItemAction,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?
) : News3000ListController.News3000ListControllerDelegate {

    /**
     * Emits Unit after each replacement of layoutOutput, so listeners can re-query frames and
     * views.
     */
    private val positionedArticlesChangedPublisher: PublishSubject<Unit> = PublishSubject.create()
    val positionedArticlesChangedObservable: Observable<Unit>
        get() = positionedArticlesChangedPublisher
    /**
     * Receives the saved-state toggles produced by taps in didSelectItem.
     */
    private val savedArticles: SavedArticles = feedStylingController.driverFactory.savedArticles

    /**
     * Integer display scale, rounded up, passed to the image URL maker so requested images match
     * screen density.
     */
    private val screenScale: Int = Helpers.getDisplayDpiScaleCeiled(context)
    /**
     * Replaced wholesale on every layout emission. viewAt, scrollableBackground, itemFrames and
     * didSelectItem all index into it.
     */
    private var layoutOutput: LayoutOutput = LayoutOutput(null, emptyList())

    /**
     * Shared by every view-building path and by releaseView, so views built for one item may be
     * reused for another.
     */
    private val viewPool = News3000ViewPool(context)
    /**
     * Holds the layout subscription made in viewDidAppear, and viewDidDisappear disposes of it.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Picasso and its memory cache arrive asynchronously, so image code runs inside success
     * callbacks that fire once these resolve.
     */
    private val picasso: Single<Picasso> = PicassoHolder.picasso
    private val picassoLruCache: Single<LruCache> = PicassoHolder.lruCache

    private val uiExecutor: Executor = ExecutorPool.uiExecutor

    /**
     * Depth-first search for a TextView with spanned text that contains the point and has a
     * clickable span close enough to it. The point is in layout points in scrolled-content
     * coordinates. A ViewGroup's children are all searched in child order and the first hit wins,
     * so a match in an earlier child hides any later one.
     */
    private fun drillToTapTargetLabel(
        v: View,
        realPoint: LayoutPoint,
        realRoot: ViewGroup,
        scrollView: NestedScrollView
    ): View? {
        var result: View? = null
        if (v is TextView) {
            val text = v.text
            if (text is SpannedString) {
                // The cheap bounds test runs first, so span geometry is only computed for labels
                // under the tap.
                val contains = viewContains(v, realRoot, scrollView, realPoint)
                val span = if (contains) {
                    customClickableSpanInLocation(realPoint, realRoot, scrollView, v)
                } else null

                if (span != null) {
                    result = v
                }
            }
        } else if (v is ViewGroup) {
            // Each child's result is already the first match inside that child, so taking the
            // first non-null keeps child order.
            val targets = v.children.map {
                drillToTapTargetLabel(it, realPoint, realRoot, scrollView)
            }.filterNotNull().toList()

            if (targets.isNotEmpty())
                result = targets.first()
        }

        return result
    }

    /**
     * Builds one hit rectangle for each line a clickable span covers, then returns the span whose
     * nearest rectangle has the tap inside its enlarged bounds. Rectangles are taken from the
     * label's text layout, moved into realRoot's coordinates, converted to points and shifted by
     * the scroll offset. That matches the coordinate space of the tap point.
     */
    private fun customClickableSpanInLocation(
        p: LayoutPoint,
        realRoot: ViewGroup,
        scrollView: NestedScrollView,
        label: TextView
    ): CustomClickableSpan? {
        val ss = label.text as SpannedString
        val sp = ss.getSpans(0, label.text.length, CustomClickableSpan::class.java).toList()
        val candidates: MutableList<Pair<LayoutRect, CustomClickableSpan>> = mutableListOf()

        sp.forEach { span ->
            val start = ss.getSpanStart(span)
            val end = ss.getSpanEnd(span)
            val localRect = Rect()
            val tl = label.layout
            // Horizontal pixel offsets of the span's ends within their lines. They are relative to
            // the text area, so the label's left edge and padding are added below.
            val startX = tl.getPrimaryHorizontal(start).toDouble()
            val endX = tl.getPrimaryHorizontal(end).toDouble()
            val startLine = tl.getLineForOffset(start)
            val endLine = tl.getLineForOffset(end)

            for (line in startLine..endLine) {
                tl.getLineBounds(line, localRect)
                val left = label.left + label.paddingLeft
                // Only the first line starts at the span's start offset. Later lines start at the
                // text area's left edge. Example: label left 10, padding 5, span start at x 40
                // gives a left of lineLeft + 55.
                localRect.left += if (line == startLine) {
                    (left + startX).toInt()
                } else {
                    left
                }
                // A single-line span ends startX to endX after its left edge, so with the example
                // above and endX 100 the right edge is 55 + 60 = 115. Middle lines run to the
                // label's inner right edge, and the last line ends endX past its left edge.
                localRect.right = if (startLine == endLine) {
                    (localRect.left + endX - startX).toInt()
                } else if (line != endLine) {
                    label.right - label.paddingRight
                } else {
                    (localRect.left + endX).toInt()
                }
                // Translates the rectangle through the view hierarchy into realRoot's coordinate
                // space.
                realRoot.offsetDescendantRectToMyCoords(label, localRect)

                candidates.add(
                    Pair(
                        LayoutRect(
                            localRect.left.toDouble().pxToPoints(),
                            localRect.top.toDouble().pxToPoints(),
                            localRect.width().toDouble().pxToPoints(),
                            localRect.height().toDouble().pxToPoints()
                        ).moving(0.0, scrollView.scrollY.toDouble().pxToPoints()),
                        span
                    )
                )
            }
        }

        // Distance from the tap to the rectangle's centre, truncated to whole units, so each line
        // piece of a span competes on its own.
        fun distance(toP: Pair<LayoutRect, CustomClickableSpan>): Double {
            val pp = Point(toP.first.midX.toInt(), toP.first.midY.toInt())
            val xDistance = pp.x - p.x
            val yDistance = pp.y - p.y
            return sqrt(xDistance.pow(2.0) + yDistance.pow(2.0))
        }

        // The nearest span wins, but only if the tap hits its frame grown by 20% on every side
        return candidates.minByOrNull {
            distance(it)
        }?.let {
            val frame = it.first
            // Only the nearest rectangle is tested. If the tap misses that one, the result is null
            // even when another span's area would contain it. Example: frame x 100, y 50, w 50, h
            // 20 grows to x 90, y 46, w 70, h 28.
            if (LayoutRect(
                    frame.x - frame.width * 0.2,
                    frame.y - frame.height * 0.2,
                    frame.width + frame.width * 0.4,
                    frame.height + frame.height * 0.4
                ).contains(p)
            ) {
                return it.second
            }
            null
        }
    }

    /**
     * Hit-tests the layout tree. Frames are relative to their parent, so each level shifts its
     * frame by the parent's accumulated origin. Among the children's results, an article wrapper
     * target wins first, then a String, then a saved-article toggle. Failing those, the item's own
     * display item is returned whatever its tapTarget is. Any item that contains the point
     * therefore yields a non-null result.
     */
    private fun drillToTapTarget(
        i: PositionedItem,
        p: LayoutPoint,
        from: LayoutRect,
        level: Int
    ): DisplayItem? {
        val frame = i.frame.moving(from.origin.x, from.origin.y)

        return if (frame.contains(p)) {
            val target = i.children.mapNotNull {
                drillToTapTarget(it, p, frame, level + 1)
            }

            var finalTarget = target.firstOrNull { it.tapTarget is EvaluationNamespaceArticleWrapper }
            finalTarget = finalTarget ?: target.firstOrNull { it.tapTarget is String }
            finalTarget = finalTarget ?: target.firstOrNull { it.tapTarget is SavedArticles.Toggle }
            finalTarget = finalTarget ?: i.displayItem.tapTarget.let { i.displayItem }
            finalTarget
        } else null
    }

    /**
     * Looks for the Styling item whose anchor with a leading "#" equals name. Items of other kinds
     * and their subtrees are never searched. A match's frame is relative to its parent, so each
     * enclosing level adds its own origin on the way back. Example: a match at (10,20) inside a
     * child at (0,300) inside a row item at (0,1000) yields (10,1320).
     */
    private fun findPositionedItemFrame(item: PositionedItem, name: String): LayoutRect? {
        val i = item.displayItem
        return if (i is DisplayItem.Styling) {
            if ("#${i.anchor}" == name) {
                item.frame
            } else {
                var rect: LayoutRect? = null
                for (ch in item.children) {
                    rect = findPositionedItemFrame(ch, name)
                    if (rect != null) {
                        break
                    }
                }

                rect?.let {
                    LayoutRect(
                        item.frame.origin.x + it.origin.x,
                        item.frame.origin.y + it.origin.y,
                        it.width,
                        it.height
                    )
                }
            }
        } else {
            null
        }
    }

    /**
     * Scans rows and items in order and returns the first anchor match, or null if no item has
     * that anchor.
     */
    private fun findPositionedItemFrame(
        itemRows: List<List<ListPositionedItem>>,
        name: String
    ): LayoutRect? {
        itemRows.forEach { itemRow ->
            itemRow.forEach { item ->
                val frame = findPositionedItemFrame(item.positionedItem, name)
                if (frame != null) {
                    return frame
                }
            }
        }

        return null
    }

    /**
     * The drawing rect is the view's bounds in its own coordinates. Moving it into realRoot,
     * converting it to points and adding the scroll offset puts it in the same content space as
     * the tap point.
     */
    private fun viewContains(
        v: View,
        realRoot: ViewGroup,
        scrollView: NestedScrollView,
        p: LayoutPoint
    ): Boolean {
        val labelFrameOnScreen = Rect()
        v.getDrawingRect(labelFrameOnScreen)

        realRoot.offsetDescendantRectToMyCoords(v, labelFrameOnScreen)

        val labelFrame = LayoutRect(
            labelFrameOnScreen.left.toDouble().pxToPoints(),
            labelFrameOnScreen.top.toDouble().pxToPoints(),
            labelFrameOnScreen.width().toDouble().pxToPoints(),
            labelFrameOnScreen.height().toDouble().pxToPoints()
        )

        return labelFrame.moving(
            0.0,
            scrollView.scrollY.toDouble().pxToPoints()
        ).contains(p)
    }

    /**
     * Must run on the main thread. The return value tells the list controller how the tap was
     * consumed, and NOT_HANDLED means nothing matched or the article handler declined.
     */
    override fun didSelectItem(
        point: LayoutPoint,
        newsViewController: News3000ListController
    ): SelectionItemAction {
        Assertions.assertMainThread()

        // If either the scroll view or a ViewGroup root is missing, the text-span phase is skipped
        // and only layout hit-testing runs.
        val scrollView: NestedScrollView? =
            newsViewController.view.findViewById(R.id.m_n3k_content_scroll_view)
        val rootView = newsViewController.view as? ViewGroup

        val labelLocation = if (scrollView != null && rootView != null) {
            drillToTapTargetLabel(newsViewController.view, point, rootView, scrollView)
        } else {
            null
        }

        if (labelLocation is TextView) {
            val text = labelLocation.text
            if (text is SpannedString) {
                // The non-null assertions hold because labelLocation is only set when both views
                // were found. The span is looked up again because the search returned only the
                // label.
                val span =
                    customClickableSpanInLocation(point, rootView!!, scrollView!!, labelLocation)
                if (span != null) {
                    Log.info("found url, yay! ${span.url}")
                    val action = urlTapHandler(span.url)
                    // Only NOT_HANDLED from the URL handler makes this class open the URL
                    // externally.
                    if (action !== SelectionItemAction.NOT_HANDLED) {
                        return action
                    }
                    CommonIntentLauncher.openUrl(span.url, context)
                    return SelectionItemAction.PRESENTED
                }
            }
        }

        // Top-level frames are compared directly with the tap point, so they share its content
        // coordinates. Overlapping items resolve to the first one in row order.
        val item = layoutOutput.positionedItems.flatten().find {
            it.positionedItem.frame.contains(point)
        }

        if (item != null) {
            // A zero origin leaves the top-level frame unshifted, so child frames accumulate from
            // there.
            val li = drillToTapTarget(item.positionedItem, point, LayoutRect.zero, 0)
            if (li != null) {
                // A String target is tried as an in-feed anchor first. If no item carries that
                // anchor, the same string is then treated as a URL.
                val anchor = li.tapTarget as? String
                if (anchor != null) {
                    val rect = findPositionedItemFrame(layoutOutput.positionedItems, anchor)
                    if (rect != null) {
                        // Converts the anchor's point position to pixels. smoothScrollBy takes
                        // deltas, so the current scroll is subtracted. Example: y 1320 at scale 2
                        // with scrollY 1000 scrolls by 1640. NAVIGATION_HANDLED is returned even
                        // when no scroll view exists.
                        val x = rect.x.toDouble().dpToPixels()
                        val y = rect.y.toDouble().dpToPixels()
                        scrollView?.smoothScrollBy(
                            x.toInt() - scrollView.scrollX,
                            y.toInt() - scrollView.scrollY
                        )
                        return SelectionItemAction.NAVIGATION_HANDLED
                    }
                }
                val url = li.tapTarget as? String
                if (url != null) {
                    val action = urlTapHandler(url)
                    if (action !== SelectionItemAction.NOT_HANDLED) {
                        return action
                    }
                    CommonIntentLauncher.openUrl(url, context)
                    return SelectionItemAction.PRESENTED
                }
                val toggle = li.tapTarget as? SavedArticles.Toggle
                if (toggle != null) {
                    // Flips the article's saved state and reports an in-place interaction rather
                    // than a presentation.
                    savedArticles.toggleSaved(toggle)
                    return SelectionItemAction.INTERACTION_HANDLED
                }
                val articleWrapper = li.tapTarget as? EvaluationNamespaceArticleWrapper
                if (articleWrapper != null) {
                    // The article handler's Boolean becomes PRESENTED or NOT_HANDLED.
                    return if (articleTapHandler(articleWrapper.article)) {
                        SelectionItemAction.PRESENTED
                    } else {
                        SelectionItemAction.NOT_HANDLED
                    }
                }
            }
        }

        return SelectionItemAction.NOT_HANDLED
    }

    /**
     * Row and item come straight from the stored layout, so the index must match the last
     * itemFrames shape. Banner ads get an ad overlay, and everything else gets a freshly built
     * view tree.
     */
    override fun viewAt(
        index: NewsListIndex,
        newsViewController: News3000ListController
    ): NewsItemView {
        Assertions.assertMainThread()
        val item = layoutOutput.positionedItems[index.row][index.item]
        return when (item) {
            is ListPositionedItem.BannerAd -> makeBannerAdView(index, item)
            else -> makeView(item)
        }
    }

    /**
     * A view still attached to a parent is only logged, and its children are returned to the pool
     * anyway. The NewsItemView itself is not pooled, only its direct children's hierarchies.
     */
    override fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }

        // Iterate over a copy of the children
        view.children.toList().forEach {
            viewPool.returnViewHierarchy(it)
        }
    }

    /**
     * Only Styling items can supply a scroll background, resolved for the current colour mode. All
     * other cases give null.
     */
    override fun scrollableBackground(
        index: NewsListIndex,
        newsViewController: News3000ListController
    ): Int? {
        Assertions.assertMainThread()
        val item = layoutOutput.positionedItems[index.row][index.item].positionedItem
        val i = item.displayItem
        return when (i) {
            is DisplayItem.Styling -> i.scrollBackground?.color(context.colorMode())
            else -> null
        }
    }

    /**
     * Keeps the same row and item nesting as positionedItems, so these indexes are the ones viewAt
     * and scrollableBackground accept.
     */
    override fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        return layoutOutput.positionedItems.map { row -> row.map { it.positionedItem.frame } }
    }

    /**
     * With clipping off, shadows and children that extend past the item's frame are still drawn.
     */
    private fun makeView(positionedItem: ListPositionedItem): NewsItemView {
        return NewsItemView(context).apply {
            clipChildren = false
            clipToOutline = false
            clipToPadding = false
            showItem(positionedItem.positionedItem, this)
        }
    }

    /**
     * A top-level item must be a Styling container. Text, image, rectangle and spacer items at
     * this level fail the check, and any other kind yields an empty view.
     */
    private fun showItem(item: PositionedItem, itemFrameView: NewsItemView) {
        val colorMode = context.colorMode()
        val i = item.displayItem

        check(!(i is DisplayItem.Text || i is DisplayItem.Image || i is DisplayItem.Rectangle || i is DisplayItem.Spacer)) { "Unexpected top-level display item in $item" }

        if (i is DisplayItem.Styling) {
            val frameLayout = viewPool.dequeueView()
            frameLayout.clipChildren = false
            frameLayout.clipToOutline = false
            frameLayout.clipToPadding = false
            itemFrameView.addView(frameLayout)
            // Both views take the item's frame, then the inner layout's origin is reset to zero so
            // it fills the outer view in local coordinates. Child frames are then laid out
            // relative to it.
            itemFrameView.frame = item.frame
            frameLayout.frame = item.frame
            frameLayout.setOrigin(LayoutPoint.zero)
            frameLayout.setBackgroundColor(i.backgroundColor.color(colorMode))
            showItems(item.children, frameLayout, frameLayout, colorMode)
        }
    }

    /**
     * Recursively adds one pooled view per display item into frameLayout. Each item's frame is
     * relative to the container passed in. Nested Styling items recurse with their card as the new
     * container, while styleRoot is passed down unchanged.
     */
    @SuppressLint("WrongConstant")
    private fun showItems(
        items: List<PositionedItem>,
        frameLayout: FrameLayout,
        styleRoot: FrameLayout,
        colorMode: ColorMode
    ) {
        items.forEach { item ->
            when (val i = item.displayItem) {
                is DisplayItem.Text -> {
                    val view = viewPool.dequeueLabelWrapper()
                    view.clipChildren = false
                    view.clipToOutline = false
                    view.clipToPadding = false
                    frameLayout.addView(view)
                    view.frame = item.frame
                    // Label bounds are local to the wrapper and are inset by the item's text
                    // padding.
                    val viewBounds = LayoutRect(0.0, 0.0, item.frame.width, item.frame.height)
                    view.label.apply {
                        // Extra spacing is added first and the multiplier applied, following
                        // TextView.setLineSpacing(add, mult).
                        setLineSpacing(
                            i.lineSpacing.toFloat(),
                            i.lineHeightMultiplier.toFloat()
                        )
                        letterSpacing = 0.0f
                        includeFontPadding = true
                        maxLines = Integer.MAX_VALUE
                        // Hyphenation, direction and break strategy need API 23, justification
                        // mode needs 26, and fallback line spacing needs 28. Older devices keep
                        // the label's existing values.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                            textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                            breakStrategy = LineBreaker.BREAK_STRATEGY_HIGH_QUALITY
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            justificationMode = LineBreaker.JUSTIFICATION_MODE_NONE
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            isFallbackLineSpacing = true
                        }
                        text = i.spannableString
                        frame = viewBounds.inset(i.padding)
                    }

                    view.frame = item.frame
                    view.setBackgroundColor(i.backgroundColor.color(colorMode))
                }
                is DisplayItem.Image ->
                    viewPool.dequeueImageView().also { imageItemView ->
                        val cancelToken = imageItemView.cancelToken
                        // Diagnostics only: a reused image view may still show an older image or
                        // carry a cancelled token.
                        if (imageItemView.imageView.drawable != null) {
                            Log.debug("Image in image view is not null")
                        }
                        if (cancelToken.isCancelled()) {
                            Log.debug("Image loading has been cancelled for this image")
                        }
                        frameLayout.addView(imageItemView)
                        imageItemView.frame = item.frame
                        imageItemView.setCardBackgroundColor(i.backgroundColor.color(colorMode))
                        imageItemView.elevation = 0.0f
                        when (i.mode) {
                            ImageNode.Mode.FIT -> imageItemView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                            ImageNode.Mode.FILL -> imageItemView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                            else -> {}
                        }

                        when (i.imageCrop) {
                            ImageNode.Crop.NONE ->
                                imageItemView.radius = 0.0f
                            ImageNode.Crop.CIRCLE ->
                                imageItemView.radius = (item.frame.width.toDouble().dpToPixels() / 2.0).toFloat()
                            else -> {}
                        }
                        // When the pooled view's token is cancelled, any pending Picasso request
                        // into this ImageView is cancelled as well.
                        cancelToken.whenCancelled {
                            picasso.success {
                                it.cancelRequest(imageItemView.imageView)
                            }
                        }

                        when (val content = i.content) {
                            is DisplayItem.Image.ImageContent.URL -> {
                                // No image is loaded when the URL maker returns null. The
                                // newline-suffixed key matches how Picasso keys plain URL loads in
                                // memory, and the bare URL is tried as a second key.
                                imageURLMaker.layoutUrl(i, screenScale)?.let { url ->
                                    picassoLruCache.success { lruCache ->
                                        val bitmap =
                                            lruCache[url.toString() + "\n"] ?: lruCache[url.toString()]
                                        if (bitmap != null) {
                                            imageItemView.imageView.setImageBitmap(bitmap)
                                        } else {
                                            picasso.success { picassoInstance ->
                                                if (!cancelToken.isCancelled()) {
                                                    picassoInstance.load(url.toString()).let { creator ->
                                                        creator.priority(Picasso.Priority.HIGH)
                                                        // Tagging with the token groups the request with
                                                        // this view's load.
                                                        creator.tag(cancelToken)
                                                        creator.into(imageItemView.imageView)
                                                    }
                                                }

                                                Unit
                                            }
                                        }
                                    }
                                }
                            }
                            is DisplayItem.Image.ImageContent.Image -> {
                                imageItemView.imageView.setImageDrawable(content.image)
                            }
                        }
                    }
                is DisplayItem.Rectangle -> {
                    // A gradient background gets a gradient view and a plain colour gets an
                    // ordinary pooled view. Both are positioned with the item's frame.
                    val view1 = when (val background = i.background) {
                        is DisplayItem.Rectangle.Background.Gradient -> {
                            viewPool.dequeueGradientView().also {
                                it.setGradient(
                                    background.gradient.startPoint,
                                    background.gradient.endPoint,
                                    background.gradient.type,
                                    background.gradient.colors,
                                    background.gradient.locations,
                                    colorMode
                                )
                            }
                        }
                        is DisplayItem.Rectangle.Background.Color -> {
                            viewPool.dequeueView().also {
                                it.setBackgroundColor(background.color.color(colorMode))
                            }
                        }
                    }

                    frameLayout.addView(view1)
                    view1.frame = item.frame
                }
                is DisplayItem.Styling -> {
                    val view1: PlainCardView = viewPool.dequeueStyleView().also { view1 ->
                        view1.frame = item.frame
                        view1.setCardBackgroundColor(i.backgroundColor.color(colorMode))

                        val borderColor = i.borderColor
                        val borderWidth = i.borderWidth
                        // The border is applied only when both colour and width are present.
                        if (borderColor != null && borderWidth != null) {
                            view1.borderColor = borderColor.color(colorMode)
                            view1.borderWidth = borderWidth.toDouble().dpToPixels().toFloat()
                        }
                        // A rounded card clips its children to its outline so content follows the
                        // corners. A square card leaves overflow visible.
                        if (!i.cornerRadius.isAlmostZero()) {
                            view1.radius = i.cornerRadius.toDouble().dpToPixels().toFloat()
                            view1.clipChildren = true
                            view1.clipToOutline = true
                            view1.clipToPadding = true
                        } else {
                            view1.radius = 0.0f
                            view1.clipChildren = false
                            view1.clipToOutline = false
                            view1.clipToPadding = false
                        }
                        i.shadow?.let {
                            // The shadow's radius, in pixels, becomes the card's elevation.
                            view1.elevation = it.radius.toDouble().dpToPixels().toFloat()
                        } ?: run {
                            view1.elevation = 0.0f
                        }

                    }
                    frameLayout.addView(view1)
                    // Children of a nested Styling item are positioned relative to this card.
                    showItems(item.children, view1, styleRoot, colorMode)
                }
                is DisplayItem.Spacer -> {}
            }
        }
    }

    /**
     * Builds the banner row's styled frame through showItem, then places the provider's ad view
     * over it, offset down by the top padding. The ad's height changes are reported back so the
     * layout can resize this row.
     */
    private fun makeBannerAdView(
        index: NewsListIndex,
        positionedItem: ListPositionedItem.BannerAd
    ): NewsItemView {
        val nativeAdVariation: NewsBannerAd = positionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val itemFrameView = NewsItemView(context)
        showItem(positionedItem.positionedItem, itemFrameView)
        bannerAdViewProvider?.let { adViewProvider ->
            val adView: BannerAdView? = adViewProvider.bannerViewForBanner(nativeAdVariation)
            if (adView != null) {
                // A view can have only one parent, so a reused ad view is detached from its
                // previous row first.
                if (adView.parent != null) {
                    (adView.parent as ViewGroup).removeView(adView)
                }
                val padding: EdgeInsets? = (positionedItem.positionedItem.displayItem as? DisplayItem.Styling)?.padding

                // Heights of 1 pixel or less count as collapsed, so padding is added only for a
                // visible ad. Example: 500 px at 2 px per dp with vertical padding 16 gives 266.
                adView.heightChangeListener = { height ->
                    val paddingHeightOrZero = when (height > 1) {
                        true -> padding?.height ?: 0.0
                        false -> 0.0
                    }

                    feedStylingController.changeItemHeight(
                        index,
                        paddingHeightOrZero + Helpers.convertPixelsToDp(context, height.toFloat())
                    )
                }
                itemFrameView.addView(adView)
                adView.setOrigin(LayoutRect.point(0.0, padding?.top ?: 0.0))
            }
        }

        return itemFrameView
    }

    /**
     * Each emission replaces the stored layout before notifying, so listeners that re-query frames
     * and views read the new layout.
     */
    fun viewDidAppear() {
        feedStylingController.positionedArticles.subscribeBy {
            layoutOutput = it
            positionedArticlesChangedPublisher.onNext(Unit)
        }.disposeIn(disposeBag)
    }

    /**
     * Ends the layout subscription. Later layouts no longer update this provider.
     */
    fun viewDidDisappear() {
        disposeBag.dispose()
    }
}
