/*
 * Builds a filled rounded rectangle with a border; strokeWidth is truncated to whole pixels, so
 * 1.9 becomes 1.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.drawable.GradientDrawable

class RoundBorderBackgroundDrawable(backgroundColor: Int, foregroundColor: Int, strokeWidth: Float, cornerRadius: Float) : GradientDrawable() {
    init {
        setColor(backgroundColor)
        setCornerRadius(cornerRadius)
        setStroke(strokeWidth.toInt(), foregroundColor)
    }
}
