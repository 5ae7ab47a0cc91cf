/*
 * Lays news items out in a single column: every cell spans the one span, sections keep their
 * order, and view types come from the article style alone. Side margins and inner padding depend
 * on whether the width is under 600 and on the setting for full-width images in small items. The
 * companion helpers give a side padding of 15% of the width once the width passes 600.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

internal class NewsListSingleColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration
) : NewsListColumnLayouter {

    /**
     * The identity rearranger leaves each section's articles in their given order.
     */
    override fun createListItems(items: List<NewsItem>?, title: String?): List<NewsListAdapter.NewsListItem> {
        return createListItems(
            items = items,
            feedTitle = title,
            showSectionHeaders = newsListDisplayConfiguration.showSectionTitles,
            articlesRearranger = { it }
        )
    }

    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle) = false

    override fun getSpanSizeForViewType(viewTypeInt: Int) = 1

    /**
     * A cell gets side margins equal to horizontalPadding only when the width is under 600 and the
     * cell is neither a full-width type nor a SMALL_TOP_IMAGE cell drawn with a full-width image.
     * Every other cell gets only the bottom spacing between view groups.
     */
    override fun getCellMargins(
        cellView: View,
        viewType: NewsListAdapter.ViewType,
        previousCellViewType: Int,
        nextCellViewType: Int
    ) = if (!isFullWidthCellViewType(viewType) && !(getUseFullWidthImagesForSmallItems() && viewType == NewsListAdapter.ViewType.SMALL_TOP_IMAGE) && availableWidth() < MAX_WIDTH_DP) {
        val horizontalPadding = horizontalPadding()
        Rect(horizontalPadding, 0, horizontalPadding, 0)
    } else {
        Rect(
            0,
            0,
            0,
            additionalSpacingBetweenViewGroups(viewType.ordinal, previousCellViewType, nextCellViewType, context)
        )
    }

    override fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType =
        when (article.listLayoutStyleType) {
            NewsListCellLayoutStyle.BIG -> when {
                article.listImageUrl.isNullOrEmpty() -> NewsListAdapter.ViewType.BIG_TEXT_ONLY
                else -> NewsListAdapter.ViewType.TOP_IMAGE
            }

            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> NewsListAdapter.ViewType.SMALL_LIST

            // Featured articles always overlay a top image here, whatever the width.
            NewsListCellLayoutStyle.FEATURED -> NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY

            NewsListCellLayoutStyle.SMALL -> when (article.imagePositionType) {
                NewsArticle.ImagePosition.TOP, NewsArticle.ImagePosition.NONE -> NewsListAdapter.ViewType.SMALL_TOP_IMAGE
                NewsArticle.ImagePosition.LEFT, NewsArticle.ImagePosition.RIGHT -> NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE
            }

            NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> NewsListAdapter.ViewType.FULL_WIDTH_TEXT

            else -> {
                // Unmatched styles fall back to SMALL_TOP_IMAGE, not TOP_IMAGE as in the
                // multi-column layouter.
                NewsListAdapter.ViewType.SMALL_TOP_IMAGE
            }
        }

    /**
     * Only the previous and current types are compared, so every cell after the first in a run of
     * SMALL_LIST or FULL_WIDTH_TEXT gets a divider.
     */
    override fun viewTypeNeedsBottomDivider(previousViewType: Int, viewType: Int, nextViewType: Int) =
        (previousViewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal && viewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal)
        || previousViewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal && viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal

    override fun getSpanCount() = 1

    /**
     * When small items use full-width images, the side inset that getCellMargins drops for
     * SMALL_TOP_IMAGE is returned here as inner padding instead.
     */
    override fun getInnerPaddingForSmallItems() = if (getUseFullWidthImagesForSmallItems()) horizontalPadding() else 0

    /**
     * Full-width images in small items need both the configuration flag and a width under 600.
     */
    private fun getUseFullWidthImagesForSmallItems() = newsListDisplayConfiguration.displayFullWidthImagesInSmallItemsSingleColumn && availableWidth() < MAX_WIDTH_DP

    override fun horizontalPadding(): Int {
        // getDimension returns pixels, and toInt drops the fraction.
        return context.resources.getDimension(R.dimen.m_list_news_horizontal_margin).toInt()
    }

    override fun horizontalPaddingForSeparator(viewType: Int): Int {
        return if (viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal) {
            horizontalPadding()
        } else {
            0
        }
    }

    companion object {
        /**
         * Width limit for side margins, full-width small-item images and the companion padding
         * helpers.
         */
        const val MAX_WIDTH_DP = 600

        /**
         * Works in the caller's units. Above 600 it returns 15% of the width, so 800 gives 120; at
         * 600 or less it returns 0.
         */
        fun padding(width: Int): Int {
            return if (width > MAX_WIDTH_DP) (width * 0.15f).toInt() else 0
        }

        fun paddingInPixels(context: Context, widthPx: Int): Int {
            val widthPxFloat = widthPx.toFloat()
            // The threshold is checked on the width converted to dp, but the result is 15% of the
            // pixel width, so it stays in pixels.
            return if (Helpers.convertPixelsToDp(context, widthPxFloat) > MAX_WIDTH_DP) (widthPxFloat * 0.15f).toInt() else 0
        }
    }

}
