/*
 * Holds a text view's font, size, line-height mode, theme colour group and case flag, and creates
 * the typeface only on first use.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.LineHeightMode

/**
 * A [TextViewStyle] describes the style of a text view
 */

class TextViewStyle(
    val typefaceFactory: () -> Typeface,
    val textSizeSP: Float,
    val lineHeightMode: LineHeightMode,
    val color: ColorGroup,
    val uppercase: Boolean
) {
    /**
     * The factory runs at most once per style, the first time the typeface or leading is needed.
     */
    val typeface: Typeface by lazy { typefaceFactory() }

    @Suppress("DEPRECATION")
    fun leading(context: Context?): Float {
        // Returns the font's extra leading in pixels at this size, or 0 when there is no context.
        return context?.let {
            val paint = Paint().apply {
                typeface = this@TextViewStyle.typeface
                textSize = Helpers.convertDpToPixels(it, textSizeSP)
            }
            paint.fontMetrics.leading
        } ?: 0F
    }

    fun color(context: Context): Int {
        return color.colorForCurrentTheme(context)
    }
}
