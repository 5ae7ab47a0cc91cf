/*
 * A ViewGroup that arranges the latest issue, an optional headlines title and headlines grid, and
 * the previous-issues header, in one of three arrangements chosen by the container's width in dp.
 * onMeasure first configures the headlines grid for the width, then picks a mode and measures the
 * children with that mode's widths. onLayout repeats the same choice and places each child at
 * offsets built from those measured sizes, so the two passes must agree on the mode. The
 * showHeadlines flag, set through setHeadlinesVisible, gates both side-by-side modes; while it is
 * false the stacked compact arrangement is used at every width.
 */
package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.gridlayout.widget.GridLayout
import fi.selbenix.common.Helpers

/**
 * Dp gap between the latest issue's right edge and the headlines column in the side-by-side modes;
 * the locals named headlinesTitleTop hold it in pixels and use it as a horizontal offset.
 */
private const val LATEST_ISSUES_VIEW_HEADLINES_SPACING = 30f
/**
 * Dp gap above the headlines title and above the previous-issues header.
 */
private const val TITLE_TOP_MARGIN = 14f
/**
 * Dp gap between the headlines title and the grid; the side-by-side measure passes also add it to
 * the container height.
 */
private const val TITLE_BOTTOM_MARGIN = 5f

/**
 * The lint check is suppressed because the only constructor takes the child views directly, so the
 * view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class LatestIssueViewContainer(context: Context,
                                  val latestIssueView: LatestIssueView,
                                  private val previousIssuesTitleHeader: View,
                                  private val headlinesView: HeadlinesView?,
                                  private val headlinesTitle: View?) : ViewGroup(context) {

    /**
     * Stays false until setHeadlinesVisible(true); while false, the headlines children are neither
     * placed nor counted in the height.
     */
    private var showHeadlines = false

    /**
     * Children are placed only by explicit coordinates in the layout methods, so the order they
     * are added here does not affect their positions; the headlines pair is added only when it was
     * supplied.
     */
    init {
        addView(latestIssueView)
        addView(previousIssuesTitleHeader)
        if (headlinesView != null) addView(headlinesView)
        if (headlinesTitle != null) addView(headlinesTitle)
    }

    /**
     * Width is 0 before the first measure, for example when setHeadlinesVisible runs early, and
     * then nothing is changed. Example at density 2: 1200px is 600dp, which gives 1 column and the
     * normal font; 2000px is 1000dp, which gives 2 columns and the reduced font.
     */
    private fun configureSubviewsForAvailableWidth(availableWidth: Int) {
        if (availableWidth == 0) return;
        var columnCount = 1
        if (isSuperWide(availableWidth)) {
            columnCount = 2
        }
        val useReducedSmallFont = !isCompact(availableWidth)
        headlinesView?.setColumnCount(columnCount)
        headlinesView?.orientation = GridLayout.VERTICAL
        headlinesView?.setUseReducedSmallFont(useReducedSmallFont)
        headlinesView?.requestLayout()
    }

    /**
     * Stacks the children top to bottom at x = 0. Example at density 2 (top gap 28px, bottom gap
     * 10px) with a 400px issue, a 40px title and a 300px grid: the title spans 428..468, the grid
     * 478..778 and the header starts at 806.
     */
    private fun onLayoutCompact() {
        val titlePadding = Helpers.convertDpToPixels(context, TITLE_TOP_MARGIN).toInt()
        val titlePaddingBottom = Helpers.convertDpToPixels(context, TITLE_BOTTOM_MARGIN).toInt()

        var cumulativeHeight = 0
        latestIssueView.layout(0, cumulativeHeight, latestIssueView.measuredWidth, cumulativeHeight + latestIssueView.measuredHeight)
        cumulativeHeight += latestIssueView.measuredHeight
        if (headlinesView != null && showHeadlines) {
            if (headlinesTitle != null) {
                headlinesTitle.layout(0, cumulativeHeight + titlePadding, headlinesTitle.measuredWidth, cumulativeHeight + headlinesTitle.measuredHeight + titlePadding)
                cumulativeHeight += titlePadding + headlinesTitle.measuredHeight
            }

            headlinesView.layout(0, cumulativeHeight + titlePaddingBottom, headlinesView.measuredWidth, cumulativeHeight + headlinesView.measuredHeight + titlePaddingBottom)
            cumulativeHeight += titlePaddingBottom + headlinesView.measuredHeight
        }
        previousIssuesTitleHeader.layout(0, cumulativeHeight + titlePadding, previousIssuesTitleHeader.measuredWidth, cumulativeHeight + previousIssuesTitleHeader.measuredHeight + titlePadding)
    }

    /**
     * Puts the latest issue on the left and the headlines column to its right, starting at the
     * latest issue's width plus the gap, with the grid below the title and the small gap.
     */
    private fun onLayoutSuperWide() {
        val titlePadding = Helpers.convertDpToPixels(context, TITLE_TOP_MARGIN).toInt()
        val headlinesTitleTop = Helpers.convertDpToPixels(context, LATEST_ISSUES_VIEW_HEADLINES_SPACING).toInt()
        val headlineSpacing = Helpers.convertDpToPixels(context, TITLE_BOTTOM_MARGIN).toInt()

        var cumulativeHeight = 0
        latestIssueView.layout(0, cumulativeHeight, latestIssueView.measuredWidth, cumulativeHeight + latestIssueView.measuredHeight)
        if (headlinesView != null && showHeadlines) {
            headlinesTitle?.layout(headlinesTitleTop + latestIssueView.measuredWidth, cumulativeHeight, headlinesTitleTop + latestIssueView.measuredWidth + (headlinesTitle?.measuredWidth ?: 0), cumulativeHeight + (headlinesTitle?.measuredHeight ?: 0))
            cumulativeHeight += headlinesTitle?.measuredHeight ?: 0
            headlinesView.layout(headlinesTitleTop + latestIssueView.measuredWidth, cumulativeHeight + headlineSpacing, headlinesTitleTop + latestIssueView.measuredWidth + headlinesView.measuredWidth, cumulativeHeight + headlineSpacing + headlinesView.measuredHeight)
        }
        // The header goes below the latest issue no matter how tall the headlines column is. This
        // only holds because measure caps the headlines to the issue's height.
        cumulativeHeight = latestIssueView.measuredHeight
        previousIssuesTitleHeader.layout(0, cumulativeHeight + titlePadding, previousIssuesTitleHeader.measuredWidth, cumulativeHeight + previousIssuesTitleHeader.measuredHeight + titlePadding)
    }

    /**
     * Same placement as the super-wide layout; the two modes differ only in the column widths set
     * during measure.
     */
    private fun onLayoutWide() {
        val titlePadding = Helpers.convertDpToPixels(context, TITLE_TOP_MARGIN).toInt()
        val headlinesTitleTop = Helpers.convertDpToPixels(context, LATEST_ISSUES_VIEW_HEADLINES_SPACING).toInt()
        val headlineSpacing = Helpers.convertDpToPixels(context, TITLE_BOTTOM_MARGIN).toInt()

        var cumulativeHeight = 0
        latestIssueView.layout(0, cumulativeHeight, latestIssueView.measuredWidth, cumulativeHeight + latestIssueView.measuredHeight)
        if (headlinesView != null && showHeadlines) {
            headlinesTitle?.layout(headlinesTitleTop + latestIssueView.measuredWidth, cumulativeHeight, headlinesTitleTop + latestIssueView.measuredWidth + (headlinesTitle?.measuredWidth ?: 0), cumulativeHeight + (headlinesTitle?.measuredHeight ?: 0))
            cumulativeHeight += headlinesTitle?.measuredHeight ?: 0
            headlinesView.layout(headlinesTitleTop + latestIssueView.measuredWidth, cumulativeHeight + headlineSpacing, headlinesTitleTop + latestIssueView.measuredWidth + headlinesView.measuredWidth, cumulativeHeight + headlineSpacing + headlinesView.measuredHeight)
        }
        cumulativeHeight = latestIssueView.measuredHeight
        previousIssuesTitleHeader.layout(0, cumulativeHeight + titlePadding, previousIssuesTitleHeader.measuredWidth, cumulativeHeight + previousIssuesTitleHeader.measuredHeight + titlePadding)
    }

    /**
     * Measures every child at the full width with unbounded height. The height sums the issue, the
     * header and both gaps, plus the title, the grid and both gaps again when headlines are shown.
     */
    private fun onMeasureCompact() {
        val titlePadding = Helpers.convertDpToPixels(context, TITLE_TOP_MARGIN).toInt()
        val titlePaddingBottom = Helpers.convertDpToPixels(context, TITLE_BOTTOM_MARGIN).toInt()
        // measuredWidth here is the value super.onMeasure set in onMeasure, so this must run after
        // that call.
        val exactWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val noHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        latestIssueView.measure(exactWidthSpec, noHeight)
        headlinesTitle?.measure(exactWidthSpec, noHeight)
        headlinesView?.measure(exactWidthSpec, noHeight)
        previousIssuesTitleHeader.measure(exactWidthSpec, noHeight)

        var headlinesViewHeight = 0

        // The headlines children are measured even when hidden, but their heights count only while
        // showHeadlines is true.
        if (headlinesView != null && showHeadlines) {
            headlinesViewHeight += headlinesTitle?.measuredHeight ?: 0
            headlinesViewHeight += headlinesView.measuredHeight
            headlinesViewHeight += titlePadding + titlePaddingBottom
        }

        setMeasuredDimension(measuredWidth, latestIssueView.measuredHeight + headlinesViewHeight + previousIssuesTitleHeader.measuredHeight + titlePadding + titlePaddingBottom)
    }

    /**
     * Splits the width 35/65, taking the gap out of the headlines share. Example: 2000px at
     * density 2 is 1000dp, so the issue gets 700px and the headlines get 1300 - 60 = 1240px.
     */
    private fun onMeasureSuperWide() {
        val titlePadding = Helpers.convertDpToPixels(context, TITLE_TOP_MARGIN).toInt()
        val headlinesTitleTop = Helpers.convertDpToPixels(context, LATEST_ISSUES_VIEW_HEADLINES_SPACING).toInt()
        val headlineSpacing = Helpers.convertDpToPixels(context, TITLE_BOTTOM_MARGIN).toInt()

        val exactWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val noHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        latestIssueView.measure(MeasureSpec.makeMeasureSpec((measuredWidth * 0.35).toInt(), MeasureSpec.EXACTLY), noHeight)
        headlinesTitle?.measure(MeasureSpec.makeMeasureSpec((measuredWidth * 0.65).toInt() - headlinesTitleTop, MeasureSpec.EXACTLY), noHeight)
        // Headlines are capped (AT_MOST) so that the title, the gap and the headlines together fit
        // the issue view's height, so they never push the side-by-side row taller than the latest
        // issue. This is why the container height below ignores the headlines.
        headlinesView?.measure(MeasureSpec.makeMeasureSpec((measuredWidth * 0.65).toInt() - headlinesTitleTop, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((latestIssueView.measuredHeight - (headlinesTitle?.measuredHeight ?: 0) - headlineSpacing).coerceAtLeast(0), MeasureSpec.AT_MOST))
        previousIssuesTitleHeader.measure(exactWidthSpec, noHeight)

        // Height is the issue plus the header and both gaps; the headlines are left out because
        // they are capped to the issue's height.
        setMeasuredDimension(measuredWidth, latestIssueView.measuredHeight + previousIssuesTitleHeader.measuredHeight + titlePadding + headlineSpacing)
    }

    /**
     * Splits the width 50/50. Example: 1600px at density 2 is 800dp, so the issue gets 800px and
     * the headlines get 800 - 60 = 740px.
     */
    private fun onMeasureWide() {
        val titlePadding = Helpers.convertDpToPixels(context, TITLE_TOP_MARGIN).toInt()
        val headlinesTitleTop = Helpers.convertDpToPixels(context, LATEST_ISSUES_VIEW_HEADLINES_SPACING).toInt()
        val headlineSpacing = Helpers.convertDpToPixels(context, TITLE_BOTTOM_MARGIN).toInt()

        val exactWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val noHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        latestIssueView.measure(MeasureSpec.makeMeasureSpec((measuredWidth * 0.50).toInt(), MeasureSpec.EXACTLY), noHeight)
        headlinesTitle?.measure(MeasureSpec.makeMeasureSpec((measuredWidth * 0.50).toInt() - headlinesTitleTop, MeasureSpec.EXACTLY), noHeight)
        // Same cap as in super-wide mode. If the title plus the gap is taller than the issue, the
        // limit is held at 0 rather than going negative.
        headlinesView?.measure(MeasureSpec.makeMeasureSpec((measuredWidth * 0.50).toInt() - headlinesTitleTop, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((latestIssueView.measuredHeight - (headlinesTitle?.measuredHeight ?: 0) - headlineSpacing).coerceAtLeast(0), MeasureSpec.AT_MOST))
        previousIssuesTitleHeader.measure(exactWidthSpec, noHeight)

        setMeasuredDimension(measuredWidth, latestIssueView.measuredHeight + previousIssuesTitleHeader.measuredHeight + titlePadding + headlineSpacing)
    }

    /**
     * Must choose the same branch as onMeasure so the positions match the measured sizes. The edge
     * parameters are ignored, and children are placed relative to the container's own top-left.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        when {
            isCompact(measuredWidth) -> {
                onLayoutCompact()
            }
            isWide(measuredWidth) && showHeadlines -> {
                onLayoutWide()
            }
            isSuperWide(measuredWidth) && showHeadlines -> {
                onLayoutSuperWide()
            }
            else -> {
                onLayoutCompact()
            }
        }
    }

    /**
     * The superclass call sets measuredWidth from the incoming spec. The headlines grid is
     * configured before any child is measured, so its column count and font shape its measured
     * height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        configureSubviewsForAvailableWidth(measuredWidth)

        // Compact mode keeps the latest issue's internal portrait padding, while the side-by-side
        // modes turn it off. A width of 600 to 900dp with headlines hidden falls through to
        // compact.
        when {
            isCompact(measuredWidth) -> {
                latestIssueView.setUseInternalPaddingInPortraitMode(true)
                onMeasureCompact()
            }
            isWide(measuredWidth) && showHeadlines -> {
                latestIssueView.setUseInternalPaddingInPortraitMode(false)
                onMeasureWide()
            }
            isSuperWide(measuredWidth) && showHeadlines -> {
                latestIssueView.setUseInternalPaddingInPortraitMode(false)
                onMeasureSuperWide()
            }
            else -> {
                latestIssueView.setUseInternalPaddingInPortraitMode(true)
                onMeasureCompact()
            }
        }
    }

    /**
     * Hidden headlines become GONE as well as being skipped by the layout. The grid is
     * reconfigured for the current width, and requestLayout makes the next pass choose the mode
     * again.
     */
    fun setHeadlinesVisible(showHeadlines: Boolean) {
        this.showHeadlines = showHeadlines
        if (showHeadlines) {
            headlinesView?.setVisibility(VISIBLE)
            headlinesTitle?.setVisibility(VISIBLE)
        }
        else {
            headlinesView?.setVisibility(GONE)
            headlinesTitle?.setVisibility(GONE)
        }
        configureSubviewsForAvailableWidth(measuredWidth)
        requestLayout()
    }

    /**
     * Exactly 600dp counts as compact and exactly 900dp as super-wide, so the three predicates
     * cover every width with no overlap.
     */
    private fun isCompact(width: Int): Boolean {
        return Helpers.convertPixelsToDp(context, width.toFloat()) <= 600
    }

    private fun isWide(width:Int): Boolean {
        val candidate = Helpers.convertPixelsToDp(context, width.toFloat())
        return candidate > 600 && candidate < 900
    }

    private fun isSuperWide(width: Int): Boolean {
        return Helpers.convertPixelsToDp(context, width.toFloat()) >= 900
    }
}
