/*
 * Computes the width and height at which a news article's front image is drawn, in pixels or in
 * DP, so that images can be loaded at that size. The two public methods read the display size from
 * ImageLoading, choose one side as the available width, and pass it to sizeForScreenWidth, which
 * picks a layout from the tab configuration. Embedded and latest-issues layouts use a fixed 150-DP
 * width. Full-page layouts ask a single- or multi-column layouter for the article's view type and
 * derive the width from the screen and its columns. Heights always follow from the width through
 * the ratio constants.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue

import fi.joroistenlehti.R
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.ui.ImageLoading
import kotlin.math.max

/**
 * The height is this fraction of the width: 150 DP gives 112.5, which truncates to 112.
 */
private const val EMBEDDED_IMAGE_SIZE_RATIO = 0.75f

private const val HALF_IMAGE_WIDTH_DIVIDER = 2

/**
 * Every full-page branch divides the width by this to get the height and truncates after dividing,
 * so a width of 540 gives a height of 303.
 */
private const val IMAGE_SIZE_RATIO = 1.78

class NewsFeedFrontImagesSizeCalculator(
    private val context: Context,
    private val tabConfiguration: TabConfiguration,
) {
    /**
     * layoutType chooses a value from which tab configuration fields are set, and each value
     * routes to exactly one size method.
     */
    enum class LayoutType {
        LATEST_ISSUES_PAGE,
        EMBEDDED,
        FULL_PAGE,
    }

    /**
     * Order matters here. mainProductTags wins even when newsFeedConfig is also set. FULL_PAGE
     * needs a feed config with both product tag fields null. Everything else, including a tab with
     * no feed config at all, becomes EMBEDDED.
     */
    private fun layoutType(): LayoutType {
        return when {
            tabConfiguration.mainProductTags != null -> LayoutType.LATEST_ISSUES_PAGE
            tabConfiguration.newsFeedConfig != null &&
                tabConfiguration.productTags == null &&
                tabConfiguration.productTag == null ->
                LayoutType.FULL_PAGE

            else -> LayoutType.EMBEDDED
        }
    }

    /**
     * A null density means the result is in DP, so the width stays 150. A density of 2 gives
     * 300x225 pixels. The article and screen width play no part.
     */
    private fun sizeForEmbeddedLayout(density: Float?): IntSize {
        // In the embedded case the image width is assumed to be 150 DP.
        val width = density?.let { 150 * it }?.toInt()
            ?: 150
        return IntSize(width, (width * EMBEDDED_IMAGE_SIZE_RATIO).toInt())
    }

    /**
     * Same arithmetic as the embedded case, so this size depends only on density.
     */
    private fun sizeForLatestIssuePageLayout(density: Float?): IntSize {
        // Let's determine that this case will be the same as embedded.
        val width = density?.let { 150 * it }?.toInt()
            ?: 150
        return IntSize(width, (width * EMBEDDED_IMAGE_SIZE_RATIO).toInt())
    }

    private fun sizeForFullPageLayout(
        newsArticle: NewsArticle,
        screenWidth: Int,
        density: Float?,
    ): IntSize {
        // Both lookups throw IllegalStateException through error(). layoutType only checks
        // newsFeedConfig, so FULL_PAGE relies on the list and display configuration also being
        // present.
        val headlinesConfig = tabConfiguration.newsFeedConfig?.listConfiguration
            ?: error("no news list configuration")

        val listDisplayConfig = headlinesConfig.listDisplayConfig
            ?: error("no news list configuration")

        return if (shouldUseSingleColumnLayout(context, listDisplayConfig)) {
            sizeForSingleColumnFullPageLayout(newsArticle, screenWidth, listDisplayConfig, density)
        } else {
            sizeForMultiColumnFullPageLayout(newsArticle, screenWidth, listDisplayConfig, density)
        }
    }

    private fun sizeForSingleColumnFullPageLayout(
        newsArticle: NewsArticle,
        screenWidth: Int,
        listDisplayConfig: NewsListDisplayConfiguration,
        density: Float?,
    ): IntSize {
        // Without a density, screenWidth is already in DP. A factor of 1 makes the DP width equal
        // screenWidth and leaves the padding unconverted.
        val d: Float = density ?: 1f
        val dpWidth = (screenWidth / d).toInt()
        // The layouter's padding is per side in DP, so it is doubled and converted to pixels. For
        // example, 1080 px at density 3 is 360 DP. If padding(360) were 16, then 96 px come off,
        // leaving 984, and TOP_IMAGE yields 984x552.
        val padding = NewsListSingleColumnLayouter.padding(dpWidth) * 2 * d
        val imageWidth = screenWidth - padding.toInt()

        // The layouter receives the same DP width the list would use, so it picks the same view
        // type the list would draw.
        val layouter = NewsListSingleColumnLayouter(context, { dpWidth }, listDisplayConfig)
        // View types not listed below get a 0x0 size.
        return when (layouter.getViewTypeForArticle(newsArticle)) {
            NewsListAdapter.ViewType.TOP_IMAGE,
            NewsListAdapter.ViewType.SMALL_TOP_IMAGE,
            NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY,
            -> IntSize(
                imageWidth,
                (imageWidth / IMAGE_SIZE_RATIO).toInt(),
            )

            // A quarter of the padded width: 984 becomes 246x138.
            NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                val imgWidth = (imageWidth * 0.25).toInt()
                IntSize(
                    imgWidth,
                    (imgWidth / IMAGE_SIZE_RATIO).toInt(),
                )
            }

            else -> IntSize(0, 0)
        }
    }

    private fun sizeForMultiColumnFullPageLayout(
        newsArticle: NewsArticle,
        screenWidth: Int,
        listDisplayConfig: NewsListDisplayConfiguration,
        density: Float?,
    ): IntSize {
        val d: Float = density ?: 1f
        val dpScreenWidth = (screenWidth / d).toInt()

        var outSize: IntSize
        // Each span is an equal slice of the screen, and the span size is looked up by the view
        // type's enum ordinal. For example, 1080 px with 4 spans and a span size of 2 gives a
        // columnWidth of 540.
        NewsListMultiColumnLayouter(context, { dpScreenWidth }, listDisplayConfig).let { layous ->
            val viewType = layous.getViewTypeForArticle(newsArticle)
            // Width spanned by the columns of the article's view type
            val columnWidth =
                screenWidth.toFloat() / layous.getSpanCount() * layous.getSpanSizeForViewType(viewType.ordinal)
            outSize = when (viewType) {
                // With a 540 column the result is 540x303.
                NewsListAdapter.ViewType.TOP_IMAGE -> IntSize(
                    columnWidth.toInt(),
                    (columnWidth / IMAGE_SIZE_RATIO).toInt(),
                )

                NewsListAdapter.ViewType.SMALL_TOP_IMAGE -> {
                    // Half the column: 540 becomes 270x151.
                    val imgWidth = columnWidth / HALF_IMAGE_WIDTH_DIVIDER
                    IntSize(
                        imgWidth.toInt(),
                        (imgWidth / IMAGE_SIZE_RATIO).toInt(),
                    )
                }

                // Both sides come from the unrounded width 67.5, so a 540 column yields 67x37.
                NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE ->
                    IntSize(
                        (columnWidth / HALF_IMAGE_WIDTH_DIVIDER * 0.25).toInt(),
                        (columnWidth / HALF_IMAGE_WIDTH_DIVIDER * 0.25 / IMAGE_SIZE_RATIO).toInt(),
                    )

                NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                    // The per-side padding is converted to pixels and truncated before doubling.
                    // The image is the column minus both sides.
                    val imgWidth =
                        columnWidth - (layous.horizontalPaddingDP() * d).toInt() * 2
                    IntSize(
                        imgWidth.toInt(),
                        (imgWidth / IMAGE_SIZE_RATIO).toInt(),
                    )
                }

                // Unlike the other branches, this one scales the full screen width by a float
                // dimension resource instead of using the column width.
                NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY -> {
                    val value = TypedValue()
                    context.resources.getValue(
                        R.dimen.m_list_news_right_image_overlay_width_float,
                        value,
                        true,
                    )

                    IntSize(
                        (screenWidth * value.float).toInt(),
                        (screenWidth * value.float / IMAGE_SIZE_RATIO).toInt(),
                    )
                }

                // Same half-column rule as SMALL_TOP_IMAGE.
                NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE -> {
                    val imgWidth = columnWidth / HALF_IMAGE_WIDTH_DIVIDER
                    IntSize(
                        imgWidth.toInt(),
                        (imgWidth / IMAGE_SIZE_RATIO).toInt(),
                    )
                }

                else -> IntSize(0, 0)
            }
        }
        return outSize
    }

    /**
     * @param getImagePhysicalWidth true to get the size in pixels, false to get it in DP.
     */
    private fun sizeForScreenWidth(
        newsArticle: NewsArticle,
        width: Int,
        getImagePhysicalWidth: Boolean,
    ): IntSize {
        // The density is passed down only when pixels are wanted. Null tells every size method to
        // work in DP.
        val density = if (getImagePhysicalWidth) context.resources.displayMetrics.density else null
        return when (layoutType()) {
            LayoutType.LATEST_ISSUES_PAGE -> sizeForLatestIssuePageLayout(density)
            LayoutType.FULL_PAGE -> sizeForFullPageLayout(newsArticle, width, density)
            LayoutType.EMBEDDED -> sizeForEmbeddedLayout(density)
        }
    }

    fun currentSizeForFrontImage(
        newsArticle: NewsArticle,
        getImagePhysicalWidth: Boolean,
    ): IntSize {
        val displaySize = if (getImagePhysicalWidth) {
            ImageLoading.displaySize(context)
        } else {
            ImageLoading.displaySizeDP(context)
        }
        // In portrait the display width is used. Any other orientation value, landscape included,
        // uses the height.
        val sizeValue = if (context.resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        ) {
            displaySize.width
        } else {
            displaySize.height
        }
        return sizeForScreenWidth(newsArticle, sizeValue, getImagePhysicalWidth)
    }

    /**
     * Always passes the longer display side, whatever the current orientation.
     */
    fun maxSizeForFrontImage(newsArticle: NewsArticle, getImagePhysicalWidth: Boolean): IntSize {
        val displaySize = if (getImagePhysicalWidth) {
            ImageLoading.displaySize(context)
        } else {
            ImageLoading.displaySizeDP(context)
        }
        return sizeForScreenWidth(
            newsArticle,
            max(displaySize.width, displaySize.height),
            getImagePhysicalWidth,
        )
    }
}
