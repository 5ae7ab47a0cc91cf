/*
 * Gives each grid position the span count that the layouter assigns to its adapter view type.
 */
package fi.selbenix.maggio.library.news.layouts

import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.maggio.library.news.NewsListAdapter

internal class NewsListSpanSizeLookup(
    private val newsListAdapter: NewsListAdapter,
    private val layouter: NewsListColumnLayouter
) : GridLayoutManager.SpanSizeLookup() {

    init {
        // Caching span indices works because a span size depends only on the view type.
        setSpanIndexCacheEnabled(true)
    }

    override fun getSpanSize(position: Int): Int {
        return layouter.getSpanSizeForViewType(newsListAdapter.getItemViewType(position))
    }
}
