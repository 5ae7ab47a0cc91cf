/*
 * A FrameLayout whose background is a single GradientDrawable that is recoloured on each
 * setGradient call. Colours are resolved for the given ColorMode from the display variants. For
 * axial gradients, the start and end points are matched against the edge midpoints and corners of
 * the unit square to pick a GradientDrawable orientation. Pairs that match nothing log a warning
 * and fall back to top-to-bottom.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.DisplayGradientType
import fi.selbenix.maggio.library.n3k.LayoutPoint

class GradientView(context: Context) : FrameLayout(context) {

    /**
     * The same drawable instance is reused across calls.
     */
    private val gradient = GradientDrawable()

    init {
        background = gradient
    }

    fun setGradient(
        startPoint: LayoutPoint,
        endPoint: LayoutPoint,
        type: DisplayGradientType,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        colorMode: ColorMode,
    ) {
        // mutate() gives this drawable its own state, so changing its colours does not affect
        // other drawables that share its constant state.
        gradient.mutate()
        // One colour per variant, in list order, resolved for the given mode.
        gradient.colors = IntArray(colors.size) { colors[it].color(colorMode) }
        when (type) {
            DisplayGradientType.AXIAL -> {
                gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
                // Corner pairs on the same side map to that side's straight orientation; for
                // example, top-left to bottom-left gives TOP_BOTTOM. Opposite corners give
                // diagonals such as TL_BR.
                val orientation =
                    if (startPoint.isTop() && endPoint.isBottom()) {
                        GradientDrawable.Orientation.TOP_BOTTOM
                    } else if (startPoint.isTopLeft() && endPoint.isBottomLeft()) {
                        GradientDrawable.Orientation.TOP_BOTTOM
                    } else if (startPoint.isTopRight() && endPoint.isBottomRight()) {
                        GradientDrawable.Orientation.TOP_BOTTOM
                    } else if (startPoint.isTopRight() && endPoint.isBottomLeft()) {
                        GradientDrawable.Orientation.TR_BL
                    } else if (startPoint.isRight() && endPoint.isLeft()) {
                        GradientDrawable.Orientation.RIGHT_LEFT
                    } else if (startPoint.isTopRight() && endPoint.isTopLeft()) {
                        GradientDrawable.Orientation.RIGHT_LEFT
                    } else if (startPoint.isBottomRight() && endPoint.isBottomLeft()) {
                        GradientDrawable.Orientation.RIGHT_LEFT
                    } else if (startPoint.isBottomRight() && endPoint.isTopLeft()) {
                        GradientDrawable.Orientation.BR_TL
                    } else if (startPoint.isBottom() && endPoint.isTop()) {
                        GradientDrawable.Orientation.BOTTOM_TOP
                    } else if (startPoint.isBottomLeft() && endPoint.isTopLeft()) {
                        GradientDrawable.Orientation.BOTTOM_TOP
                    } else if (startPoint.isBottomRight() && endPoint.isTopRight()) {
                        GradientDrawable.Orientation.BOTTOM_TOP
                    } else if (startPoint.isBottomLeft() && endPoint.isTopRight()) {
                        GradientDrawable.Orientation.BL_TR
                    } else if (startPoint.isLeft() && endPoint.isRight()) {
                        GradientDrawable.Orientation.LEFT_RIGHT
                    } else if (startPoint.isTopLeft() && endPoint.isTopRight()) {
                        GradientDrawable.Orientation.LEFT_RIGHT
                    } else if (startPoint.isBottomLeft() && endPoint.isBottomRight()) {
                        GradientDrawable.Orientation.LEFT_RIGHT
                    } else if (startPoint.isTopLeft() && endPoint.isBottomRight()) {
                        GradientDrawable.Orientation.TL_BR
                    } else {
                        Log.warn("Unsupported gradient start: $startPoint end: $endPoint")
                        GradientDrawable.Orientation.TOP_BOTTOM
                    }
                gradient.orientation = orientation
            }
        }
        background = gradient
    }
}

// Gradient points lie in the unit square: x 0 is the left edge, y 0 the top edge, 0.5 the middle.
private fun LayoutPoint.isTop() = x == 0.5 && y == 0.0
/**
 * Comparisons are exact Double equality, so a point at 0.499 matches none of these helpers.
 */
private fun LayoutPoint.isBottom() = x == 0.5 && y == 1.0
private fun LayoutPoint.isLeft() = x == 0.0 && y == 0.5
private fun LayoutPoint.isRight() = x == 1.0 && y == 0.5
private fun LayoutPoint.isTopLeft() = x == 0.0 && y == 0.0
private fun LayoutPoint.isTopRight() = x == 1.0 && y == 0.0
private fun LayoutPoint.isBottomLeft() = x == 0.0 && y == 1.0
private fun LayoutPoint.isBottomRight() = x == 1.0 && y == 1.0
