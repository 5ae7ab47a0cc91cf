package fi.selbenix.maggio.library.news.layouts

import android.graphics.Rect
import android.view.View

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter

/**
 * Implementation should layout items in rows of [getSpanCount] columns. It should also calculate
 * [NewsListAdapter.ViewType]s and spacing between the cells.
 */
interface NewsListColumnLayouter {
    /**
     * @return Span count for items.
     * @see NewsListLayoutManager.getSpanCount
     */
    fun getSpanCount(): Int
    /**
     * Number of grid spans one cell of the given view type occupies, out of getSpanCount.
     */
    fun getSpanSizeForViewType(viewType: Int): Int
    fun getInnerPaddingForSmallItems(): Int
    fun horizontalPadding(): Int
    fun horizontalPaddingForSeparator(viewType: Int): Int
    /**
     * Margins for a cell of viewType, given the view types of the rows before and after it.
     */
    fun getCellMargins(view: View, viewType: NewsListAdapter.ViewType, previousViewType: Int, nextViewType: Int): Rect
    fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean
    fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType
    /**
     * Decides whether a divider is drawn below a cell, given the two view types that follow it.
     */
    fun viewTypeNeedsBottomDivider(viewType: Int, nextViewType: Int, secondNextViewType: Int): Boolean
    /**
     * Builds the flat adapter list from feed items; a null item list yields at most the feed title
     * header.
     */
    fun createListItems(items: List<NewsItem>?, feedTitle: String?): List<NewsListAdapter.NewsListItem>
}
