/*
 * Hosts one horizontally scrolling row of news item views, each placed at a frame given as a
 * LayoutRect. setRowData must run first: it stores the row's frames and sizes the inner content
 * FrameLayout. reloadItems then asks the delegate for a view for each index and places each view
 * at its frame. The views map tracks what is on screen, so prepareForReuse and reloadItems can
 * hand every view back to the delegate through releaseView. The delegate is held weakly, so once
 * it is gone every delegate call yields nothing.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.view.ViewGroup
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.LayoutSize
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.n3k.frame
import java.lang.ref.WeakReference

class News3000RowScrollViewController constructor(context: Context) {

    /**
     * The controller pulls four things from the delegate: the frames for the row, a view per index
     * (a null view skips that index), a way to hand back views it drops, and an optional
     * background color.
     */
    interface News3000RowScrollViewControllerDelegate {
        fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect>
        fun viewAt(index: Int, controller: News3000RowScrollViewController): NewsItemView?
        fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController)
        fun scrollableBackground(controller: News3000RowScrollViewController): Int?
    }
    val scrollView: HorizontalScrollView
    /**
     * Held through a WeakReference; a cleared or null reference makes reloadItems show a
     * transparent, empty row.
     */
    var delegate: WeakReference<News3000RowScrollViewControllerDelegate?>? = null
    var rowIndex = 0
        private set
    /**
     * Views currently added to contentView, keyed by their index in row.
     */
    private val views = mutableMapOf<Int, NewsItemView>()
    private val contentView = FrameLayout(context)
    private var row = listOf<LayoutRect>()

    init {
        scrollView = HorizontalScrollView(context)
        contentView.isScrollContainer = true
        contentView.clipChildren = false
        contentView.clipToPadding = false
        scrollView.addView(contentView)
        scrollView.isHorizontalScrollBarEnabled = false
        // Width starts at 0 until setRowData sets it from the row's extent.
        val layoutParams = contentView.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            width = 0
        }
        contentView.layoutParams = layoutParams
    }

    // Every index of the row is treated as visible; the hit rect is fetched but not used for filtering.
    val visibleIndexes: List<Int>
        get() {
            val contentRect = Rect()
            scrollView.getHitRect(contentRect)
            return row.mapIndexed { index, _ -> index }
        }

    /**
     * Clears the old views first, so every reload rebuilds the row from the delegate.
     */
    fun reloadItems() {
        removeAllViews()
        val backgrounded = this.delegate?.get()?.scrollableBackground(this@News3000RowScrollViewController)
        contentView.setBackgroundColor(backgrounded ?: Color.TRANSPARENT)
        for (index in visibleIndexes) {
            displayItem(index)
        }
    }

    private fun displayItem(index: Int) {
        views[index]?.let { return } // just don't re-add a view that already exists
        val view = this.delegate?.get()?.viewAt(index, this@News3000RowScrollViewController)
        if (view != null) {
            // Safe to index because the index comes from visibleIndexes, which covers exactly the
            // indexes of row.
            val frame = row[index]
            view.frame = frame
            views[index] = view
            contentView.addView(view)
        }
    }

    fun prepareForReuse() {
        removeAllViews()
    }

    private fun removeAllViews() {
        // Snapshots and clears the map before releasing, so the map is already empty while the
        // delegate handles releaseView.
        val removingViews = views.values.toList()
        views.clear()
        removeViews(removingViews)
    }

    private fun removeViews(removingViews: Collection<NewsItemView>) {
        removingViews.forEach { item ->
            item.prepareForReuse()
            item.removeFromParent()
            this.delegate?.get()?.releaseView(item, this)
        }
    }

    fun setRowData(rects: List<LayoutRect>, rowIndex: Int) {
        val originNormalized = normalizeYOrigin(rects)
        row = originNormalized
        // The scroll position resets only when a different row index is bound; rebinding the same
        // index keeps the current offset.
        val scrollToTop = rowIndex != this.rowIndex
        this.rowIndex = rowIndex
        var unionFrames = LayoutRect.zero
        originNormalized.forEach { item ->
            unionFrames = unionFrames.union(item)
        }
        val size = unionFrames.size
        // Adds the first frame's x to the width. For example, a union width of 232 with the first
        // frame at x=16 gives 248, leaving as much room after the last item as before the first.
        size.width += row.firstOrNull()?.x ?: 0.0

        setContentSize(size)

        if (scrollToTop) {
            scrollView.scrollTo(0, 0)
        }
    }

    private fun setContentSize(contentSize: LayoutSize) {
        val layoutParams = (contentView.layoutParams as FrameLayout.LayoutParams).apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            // Width is treated as dp and converted with dpToPixels; height always fills the scroll
            // view.
            width = contentSize.width.dpToPixels().toInt()
        }
        contentView.layoutParams = layoutParams
    }

    fun removeFromParent() {
        (scrollView.parent as? ViewGroup)?.removeView(scrollView)
    }
}
