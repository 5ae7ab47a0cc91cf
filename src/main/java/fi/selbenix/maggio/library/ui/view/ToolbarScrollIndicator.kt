/*
 * Draws a horizontal bar beneath an inflated toolbar layout to mark which of numSteps equal slots
 * is current, and slides the bar between slots during a swipe. The child m_scroll_indicator is
 * made transparent and only supplies the bar's vertical bounds and colour. The bar itself is
 * painted in onDrawForeground from xIndicator and indicatorWidth. updateIndicator recomputes both
 * from the measured width after layout, on a numSteps change and on setCurrentStep.
 * setScrollIndicatorProgress moves only xIndicator and keeps the width from the last update.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import kotlin.math.max

class ToolbarScrollIndicator : RelativeLayout {

    private val scrollIndicator: View
    var numSteps = 0
        set(value) {
            field = value
            updateIndicator()
            invalidate()
        }

    private val paint: Paint = Paint()
    private var xIndicator = 0
    private var indicatorWidth = 0
    private var currentStep = 0

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        // A layout skips its own draw pass by default, and onDrawForeground would then never paint
        // the bar.
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        // The child stays invisible, and onDrawForeground reads its bounds and background colour.
        scrollIndicator.alpha = 0.0F
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0.0F
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.m_toolbar_with_scroll_indicator, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0.0F
    }

    private fun calculateXPositionForStep(step: Int): Float {
        // Guards the division below, so with no steps the bar sits at x 0.
        if (numSteps == 0) {
            return 0F
        }
        val stepWidth: Float = measuredWidth / numSteps.toFloat()
        val min30dp: Float = Helpers.convertDpToPixels(context, 30f)
        val maxStepWidth: Float = max(stepWidth, min30dp)
        // The bar is one slot wide but never narrower than 30dp, floored to whole pixels.
        val indicatorWidth: Float = Math.floor(maxStepWidth.toDouble()).toFloat()
        // Each step shifts the bar left by (indicatorWidth - stepWidth) / numSteps so a bar wider
        // than its slot is pulled toward the start. For example, with width 300px, 10 steps and
        // 30dp = 60px, stepWidth is 30 and indicatorWidth is 60, so step 4 gives 120 - 12 = 108.
        // Once slots are wider than 30dp the correction is zero.
        return step * stepWidth - ((indicatorWidth - stepWidth) / numSteps * step)
    }

    private fun updateIndicator() {
        val stepWidth: Float = measuredWidth / numSteps.toFloat()
        xIndicator = calculateXPositionForStep(currentStep).toInt()
        val min30dp: Float = Helpers.convertDpToPixels(context, 30f)
        val maxStepWidth: Float = max(stepWidth, min30dp)
        indicatorWidth = Math.floor(maxStepWidth.toDouble()).toInt()
    }

    override fun onDrawForeground(canvas: Canvas?) {
        super.onDrawForeground(canvas)
        // Uses the hidden child's colour when its background is a ColorDrawable, and black
        // otherwise.
        paint.color = (scrollIndicator.background as? ColorDrawable)?.color ?: Color.BLACK
        paint.style = Paint.Style.FILL
        canvas?.drawRect(
            xIndicator.toFloat(),
            scrollIndicator.top.toFloat(),
            (xIndicator + indicatorWidth).toFloat(),
            scrollIndicator.bottom.toFloat(),
            paint
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // measuredWidth is 0 before the first measure, so positions must be recomputed once the
        // real width is known.
        updateIndicator()
    }

    fun setCurrentStep(step: Int) {
        // Skips the recompute and redraw when the step is unchanged.
        if (currentStep != step) {
            currentStep = step
            updateIndicator()
            invalidate()
        }
    }

    /**
     * Interpolates linearly between two step positions: progress 0 is fromStep and 1 is toStep.
     * With positions 54 and 81, a progress of 0.5 gives 67.
     */
    fun setScrollIndicatorProgress(
        progress: Float,
        fromStep: Int,
        toStep: Int
    ) {
        if (numSteps == 0) {
            return
        }
        // -1 marks an unknown step; it is derived from the other one
        var prevStep = fromStep
        var nextStep = toStep
        if (prevStep == -1 && nextStep == -1) {
            return
        }
        if (prevStep == -1) {
            prevStep = nextStep - 1
        }
        if (nextStep == -1) {
            nextStep = prevStep + 1
        }
        val prevIndicatorX = calculateXPositionForStep(prevStep)
        val nextIndicatorX = calculateXPositionForStep(nextStep)

        // currentStep is left untouched, so the next layout pass snaps the bar back to the current
        // step.
        xIndicator = (prevIndicatorX + (nextIndicatorX - prevIndicatorX) * progress).toInt()
        invalidate()
    }
}
