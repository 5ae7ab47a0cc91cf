/*
 * Draws its text, after any transformation method, centered on the measured glyph bounds rather
 * than on font metrics, so the visible ink sits at the view's middle; super.onDraw is not called,
 * so this replaces TextView's own text drawing.
 */
package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

@SuppressLint("AppCompatCustomView")
class PerfectCenterTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextView(context, attrs, defStyle) {
    private val textBounds = Rect()
    private var textString: String = String()

    override fun onDraw(canvas: Canvas) {
        val transformationMethod = transformationMethod
        textString = if (transformationMethod != null) {
            transformationMethod.getTransformation(text, this).toString()
        } else {
            text.toString()
        }

        paint.getTextBounds(textString, 0, textString.length, textBounds)
        paint.color = currentTextColor
        // Subtracting the bounds' exact center from half the view size centers the ink; for
        // example, height 60 with bounds top -20 and bottom 0 gives centerY -10, so the baseline
        // lands at y 40.
        canvas.drawText(textString, (width / 2 - textBounds.exactCenterX()), (height / 2 - textBounds.exactCenterY()), paint)
    }
}
