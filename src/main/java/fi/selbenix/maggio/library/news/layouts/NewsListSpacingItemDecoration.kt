/*
 * Spaces and divides the cells of the news list. For each child it reads the adapter view types of
 * the item and its neighbours. It then asks the shared NewsListColumnLayouter for the cell's
 * margins, whether a divider belongs below it, and how far that divider is inset.
 */
package fi.selbenix.maggio.library.news.layouts

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.news.NewsListAdapter

internal class NewsListSpacingItemDecoration(
    private val layouter: NewsListColumnLayouter,
    private val separatorDrawable: Drawable,
    private val separatorColorProvider: (Int) -> Int
) : RecyclerView.ItemDecoration() {

    /**
     * Wrapped once so the separator can be recolored per view type; tint and bounds are set again
     * before every draw.
     */
    private val tintableDrawable: Drawable = DrawableCompat.wrap(separatorDrawable)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val adapter = parent.adapter
        if (adapter == null) {
            return
        }

        val position = parent.getChildAdapterPosition(view)
        val previousViewType = adapter.getItemViewType(position - 1)
        val viewType = adapter.getItemViewType(position)
        val nextViewType = adapter.getItemViewType(position + 1)

        // The adapter's view type must be an ordinal of NewsListAdapter.ViewType because it
        // indexes values() directly, while the neighbouring types stay raw ints.
        val margins = layouter.getCellMargins(view, NewsListAdapter.ViewType.values()[viewType], previousViewType, nextViewType)

        outRect.left = margins.left
        outRect.top = margins.top
        outRect.right = margins.right
        outRect.bottom = margins.bottom
    }

    /**
     * Runs after the children are drawn, so separators are painted over cell content.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Draws a tinted separator directly below each child that needs a bottom divider.
        for (i in 0..parent.childCount) {
            val child = parent.getChildAt(i) ?: continue
            val position = parent.getChildAdapterPosition(child)
            val adapter = parent.adapter ?: continue
            val viewType = adapter.getItemViewType(position)
            val nextViewType = adapter.getItemViewType(position + 1)
            val secondNextViewType = adapter.getItemViewType(position + 2)
            val needsSeparator = layouter.viewTypeNeedsBottomDivider(viewType, nextViewType, secondNextViewType)

            if (needsSeparator) {
                val padding = layouter.horizontalPaddingForSeparator(viewType)
                val left = child.left + padding
                val right = child.right - padding
                val top = child.bottom
                // Divider height is the drawable's intrinsic height; e.g. child left 0, right
                // 1080, bottom 500, padding 32 and height 2 give bounds (32, 500, 1048, 502).
                val bottom = top + separatorDrawable.intrinsicHeight

                tintableDrawable.setTint(separatorColorProvider(viewType))
                tintableDrawable.setBounds(left, top, right, bottom)
                tintableDrawable.draw(c)
            }
        }
    }
}
