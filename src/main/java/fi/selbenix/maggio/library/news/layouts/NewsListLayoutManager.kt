package fi.selbenix.maggio.library.news.layouts

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Supports multi-column layouts for list. The span count is taken from [NewsListColumnLayouter]
 * on every layout pass.
 *
 * @see [NewsListColumnLayouter]
 */
class NewsListLayoutManager(context: Context, private val layouter: NewsListColumnLayouter) : GridLayoutManager(context, 1) {
    /**
     * The span count is refreshed before every layout pass so a change reported by the layouter,
     * such as after rotation, is applied without recreating the manager.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        super.setSpanCount(layouter.getSpanCount())
        super.onLayoutChildren(recycler, state)
    }
}
