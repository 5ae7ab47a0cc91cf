/*
 * Applies one fixed typeface to the spanned text for both measuring and drawing, so line widths
 * match the rendered glyphs.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    private fun applyTypeface(paint: Paint) {
        paint.setTypeface(this.typeface)
    }

    override fun updateDrawState(p: TextPaint) {
        applyTypeface(p)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p)
    }
}
