/*
 * Decides how news items are laid out in a grid of one or two columns, shaped by the available
 * width. It chooses each article's cell view type, the number of spans a cell covers, and the
 * margins, paddings and dividers around cells. Width is read again through availableWidth on every
 * call, so results follow the current width. At 320 or less the grid has one column; at 500 or
 * less it is compact, with a gutter of 20 instead of 32; above 900 it is superwide. Before
 * display, rearrangeArticlesInSection reorders each section's articles in three passes so that
 * small articles sit in suitable pairs.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.floor

internal class NewsListMultiColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration
) : NewsListColumnLayouter {

    /**
     * Passes rearrangeArticlesInSection as the per-section rearranger, so each section is
     * reordered for two columns; section headers follow the display configuration.
     */
    override fun createListItems(items: List<NewsItem>?, title: String?): List<NewsListAdapter.NewsListItem> {
        return createListItems(
            items = items,
            feedTitle = title,
            showSectionHeaders = newsListDisplayConfiguration.showSectionTitles,
            articlesRearranger = { rearrangeArticlesInSection(it) }
        )
    }

    override fun getSpanSizeForViewType(viewTypeInt: Int): Int {
        return try {
            // The int is treated as an enum ordinal. An index outside ViewType, or any other
            // exception, falls back to a span size of 1, while full-width types cover every span.
            val viewType = NewsListAdapter.ViewType.values()[viewTypeInt]
            if (isFullWidthCellViewType(viewType)) getSpanCount() else 1
        } catch (ignored: Exception) {
            1
        }
    }

    override fun getCellMargins(
        cellView: View,
        viewType: NewsListAdapter.ViewType,
        previousCellViewType: Int,
        nextCellViewType: Int
    ): Rect {
        // The cell must be laid out by a GridLayoutManager, because spanIndex is read from its
        // layout params.
        val layoutParams = cellView.layoutParams as GridLayoutManager.LayoutParams
        // Full-width cells get no side margins, only extra bottom spacing that depends on the
        // neighbouring view types.
        return if (isFullWidthCellViewType(viewType)) {
            Rect(
                0,
                0,
                0,
                additionalSpacingBetweenViewGroups(viewType.ordinal, previousCellViewType, nextCellViewType, context)
            )
        } else {
            // A half-width cell gets the outer page padding on its outside edge and half the
            // gutter on the edge facing the other column, so two neighbours end up a full gutter
            // apart. Example at width 400: the inner margin is 10 dp and the outer margin is 20
            // dp, both converted to pixels. Span indexes other than 0 and 1 get no margins.
            val horizontalPadding = horizontalPadding()
            val horizontalPaddingFloat = gutterWidth() / 2
            val horizontalPaddingInPixels = Helpers.convertDpToPixels(context, horizontalPaddingFloat).toInt()
            when (layoutParams.spanIndex) {
                0 -> Rect(horizontalPadding, 0, horizontalPaddingInPixels, 0)
                1 -> Rect(horizontalPaddingInPixels, 0, horizontalPadding, 0)
                else -> Rect()
            }
        }
    }

    /**
     * Only SMALL articles may get a placeholder image in this layout.
     */
    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle) = article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL

    override fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType {
        return when (article.listLayoutStyleType) {
            // A missing or empty image URL is checked before width. On superwide screens, a null
            // title or one over 50 characters gets the reduced-width top image instead of the
            // right-half image.
            NewsListCellLayoutStyle.BIG -> when {
                article.listImageUrl.isNullOrEmpty() -> NewsListAdapter.ViewType.BIG_TEXT_ONLY
                isSuperwide() && titleRequiresSingleColumn(article.title) -> NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH
                isSuperwide() -> NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE
                else -> NewsListAdapter.ViewType.TOP_IMAGE
            }

            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> NewsListAdapter.ViewType.SMALL_LIST

            // FEATURED articles overlay the text on a top image when compact, and on a right image
            // otherwise.
            NewsListCellLayoutStyle.FEATURED ->
                if (isCompact()) {
                    NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY
                } else {
                    NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY
                }

            NewsListCellLayoutStyle.SMALL -> {
                when (article.imagePositionType) {
                    NewsArticle.ImagePosition.TOP, NewsArticle.ImagePosition.NONE -> NewsListAdapter.ViewType.SMALL_TOP_IMAGE
                    NewsArticle.ImagePosition.LEFT, NewsArticle.ImagePosition.RIGHT -> NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE
                }
            }

            NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> NewsListAdapter.ViewType.FULL_WIDTH_TEXT

            else -> {
                NewsListAdapter.ViewType.TOP_IMAGE
            }
        }
    }

    /**
     * Only the middle item of three consecutive SMALL_LIST cells, or of three consecutive
     * FULL_WIDTH_TEXT cells, gets a divider, so the first and last of a run get none. In a run of
     * four, the second and third get one.
     */
    override fun viewTypeNeedsBottomDivider(previousViewType: Int, viewType: Int, nextViewType: Int) =
        (previousViewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal && viewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal && nextViewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal)
        || (previousViewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal && viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal && nextViewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal)

    override fun getSpanCount() = if (isSuperCompact()) 1 else 2

    override fun getInnerPaddingForSmallItems() = 0

    override fun horizontalPadding(): Int {
        return Helpers.convertDpToPixels(context, horizontalPaddingDP()).toInt()
    }

    /**
     * Only FULL_WIDTH_TEXT separators are inset by the page padding; all other view types get 0.
     */
    override fun horizontalPaddingForSeparator(viewType: Int): Int {
        return if (viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal) {
            horizontalPadding()
        } else {
            0
        }
    }

    /**
     * Returns the side padding in dp. It is the gutter while the width fits two gutters plus the
     * 840 cap; otherwise it is half of what exceeds 840, which centres content exactly 840 wide.
     * Example: width 1000 is above 32 * 2 + 840 = 904, so the padding is (1000 - 840) / 2 = 80;
     * width 900 gets the gutter, 32.
     */
    fun horizontalPaddingDP(): Float {
        val gutterWidthPixels = gutterWidth()
        val availableWidthValue = availableWidth()
        return if (availableWidthValue <= 2.0f * gutterWidthPixels + MAX_WIDTH_DP.toFloat()) {
            gutterWidthPixels
        } else {
            (availableWidthValue - MAX_WIDTH_DP.toFloat()) / 2
        }
    }

    /**
     * The gutter is 20 when compact and 32 otherwise; floor leaves these whole values unchanged.
     */
    private fun gutterWidth() = if (isCompact()) {
        floor(20.0).toFloat()
    } else {
        floor(32.0).toFloat()
    }

    private fun isCompact() = availableWidth() <= 500
    private fun isSuperCompact() = availableWidth() <= 320
    private fun isSuperwide() = availableWidth() > 900
    /**
     * A null title counts as needing a single column.
     */
    private fun titleRequiresSingleColumn(title: String?): Boolean =
        title == null || title.length > 50

    private fun transposeArticlesInItemsList(items: MutableList<NewsItem>): List<NewsItem> {
        return transposeSmallGroupItems(items)
    }

    // When a small article can't be paired with the next one, moves a pairable small article
    // from one of the two following positions next to it.
    private fun groupSimilarSmallArticlesToBeAdjacent(items: MutableList<NewsItem>) {
        var i = 0
        // Each check looks at the two following positions, so the scan stops two before the end; a
        // look at i + 3 is guarded separately.
        while (i < items.size - 2) {
            val item = items[i]
            if (item is NewsArticle && item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                val nextItem = items[i + 1]
                if (nextItem is NewsArticle && nextItem.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                    if (!(articlesArePairable(item, nextItem))) {
                        val nextNextItem = items[i + 2]
                        if ((nextNextItem is NewsArticle && nextNextItem.listLayoutStyleType == NewsListCellLayoutStyle.SMALL)) {
                            // Swapping i + 1 and i + 2 forms the pair. The extra i++ plus the one
                            // at the loop end make the scan continue from i + 2, where the
                            // displaced article now sits.
                            if (articlesArePairable(item, nextNextItem)) {
                                items[i + 1] = nextNextItem
                                items[i + 2] = nextItem
                                i++
                            } else if (i < items.size - 3) {
                                val nextNextNextItem = items[i + 3]
                                if ((nextNextNextItem is NewsArticle && nextNextNextItem.listLayoutStyleType == NewsListCellLayoutStyle.SMALL)) {
                                    // Rotates the three following items so the pairable one moves
                                    // next to the current item and the other two shift back by
                                    // one; the scan then continues from i + 3. Example: [A with
                                    // image, B, C, D with image] becomes [A, D, B, C].
                                    if (articlesArePairable(item, nextNextNextItem)) {
                                        items[i + 1] = nextNextNextItem
                                        items[i + 2] = nextItem
                                        items[i + 3] = nextNextItem
                                        i += 2
                                    }
                                }
                            }
                        }
                    }
                }
            }
            i++
        }
    }

    private fun articlesArePairable(a: NewsArticle, b: NewsArticle): Boolean {
        // Two small articles pair when both have a non-null list image URL or both have none; an
        // article of any other style never pairs.
        return (a.listImageUrl != null) == (b.listImageUrl != null)
                && a.listLayoutStyleType == NewsListCellLayoutStyle.SMALL
                && b.listLayoutStyleType == NewsListCellLayoutStyle.SMALL
    }

    // Of two adjacent small articles that can't be paired, puts the one with an image first.
    private fun swapSmallArticlesIfLeftmostCanHaveImage(items: MutableList<NewsItem>) {
        var i = 0
        // Two small articles fail to pair only when exactly one has an image, so the swap puts
        // that one on the left. Pairs advance the scan by two and swapped pairs by three, counting
        // the i++ at the end. Example: [A without image, B with image] becomes [B, A].
        while (i < items.size - 1) {
            val item = items[i]
            if (item is NewsArticle && item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                val nextItem = items[i + 1]
                if (nextItem is NewsArticle && nextItem.listLayoutStyleType == NewsListCellLayoutStyle.SMALL) {
                    if (articlesArePairable(item, nextItem)) {
                        i += 2
                        continue
                    } else if (item.listImageUrl == null && nextItem.listImageUrl != null) {
                        items[i] = nextItem
                        items[i + 1] = item
                        i += 2
                    }
                }
            }
            i++
        }
    }

    // Interleaves the first and the second half of the list.
    private fun transpose(items: List<NewsArticle>): List<NewsArticle> {
        // The first half takes the extra item when the size is odd. Example: [a, b, c, d, e]
        // splits into [a, b, c] and [d, e] and comes out as a, d, b, e, c; read two per row, the
        // first half runs down the left column. An empty list yields an empty list.
        val firstListLength = items.size / 2 + (items.size % 2)

        val out: MutableList<NewsArticle> = ArrayList()
        val firstList = items.subList(0, firstListLength)
        val secondList = items.subList(firstListLength, items.size)
        var i = 0
        while (i < firstList.size.coerceAtMost(secondList.size)) {
            out.add(firstList[i])
            out.add(secondList[i])
            i++
        }
        if (i < firstList.size) {
            out.add(firstList[i])
        }
        return out
    }

    /**
     * Collects runs of SMALL_GROUP_ITEM articles and replaces each run with its transposed order.
     * A run ends at any other article, or when a non-null group title differs from the previous
     * article's title; a null title keeps the current run going. Items whose type is ARTICLE must
     * be NewsArticle instances for the cast to succeed.
     */
    private fun transposeSmallGroupItems(items: List<NewsItem>): List<NewsItem> {
        var currentGroupTitle: String? = null
        val out: MutableList<NewsItem> = ArrayList()
        val currentGroup = mutableListOf<NewsArticle>()
        for (item in items) {
            if (item.itemType == NewsItem.NewsItemType.ARTICLE) {
                item as NewsArticle
                if (item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                    if (item.listGroupTitle != null && item.listGroupTitle != currentGroupTitle) {
                        out.addAll(transpose(currentGroup))
                        currentGroup.clear()
                    }
                    currentGroup.add(item)
                } else {
                    out.addAll(transpose(currentGroup))
                    currentGroup.clear()
                    out.add(item)
                }
                currentGroupTitle = item.listGroupTitle
            } else {
                // A non-article item is added at once and clears the remembered title, so the next
                // group item that has a title starts a new run.
                currentGroupTitle = null
                out.add(item)
            }
        }
        // Flushes the last run, which is still pending when the list ends with group items.
        out.addAll(transpose(currentGroup))
        return out
    }

    /**
     * Works on copies, leaving the section's own list untouched, and returns a new section with
     * the same title. Group transposition runs first so the later passes pair small articles in
     * the final order, and the image swap runs last on the pairs the grouping formed.
     */
    internal fun rearrangeArticlesInSection(section: NewsItemSection): NewsItemSection {
        val articles = section.items.toMutableList()
        val transposed = transposeArticlesInItemsList(articles).toMutableList()
        groupSimilarSmallArticlesToBeAdjacent(transposed)
        swapSmallArticlesIfLeftmostCanHaveImage(transposed)
        return NewsItemSection(section.title, transposed)
    }

    companion object {
        /**
         * Upper bound in dp on the content width, used by horizontalPaddingDP.
         */
        private const val MAX_WIDTH_DP = 840f
    }

}
