/*
 * Makes a WebView act as a nested-scrolling child so that a scrolling parent can share vertical
 * drags with the page. ACTION_DOWN resets state and starts a vertical nested scroll. ACTION_MOVE
 * offers the drag delta to the parent before the WebView scrolls, and offers what is left
 * afterwards. ACTION_UP and ACTION_CANCEL stop the nested scroll. Every dispatch goes through one
 * NestedScrollingChildHelper of touch type, and the handler reuses two offset arrays and two
 * per-gesture counters between events.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

open class NestedScrollWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    WebView(context, attrs, defStyle), NestedScrollingChild {
    /**
     * Raw local y of the previous touch event, used to compute each move's delta; it is shifted by
     * any window offset so that movement of the view itself is not counted as finger movement.
     */
    private var lastY = 0
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)
    /**
     * Sum of how far the parent has moved this view in the window during the current gesture; each
     * event copy is offset by it so the WebView sees continuous coordinates.
     */
    private var nestedOffsetY = 0
    /**
     * Declared before the init block so it exists when init enables nested scrolling.
     */
    private val childHelper = NestedScrollingChildHelper(this)
    override fun hasNestedScrollingParent(): Boolean {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH)
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return childHelper.isNestedScrollingEnabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Works on a copy so that offsetting the location leaves the caller's event unchanged.
        val event = MotionEvent.obtain(ev)
        val action = ev.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0
        }
        // Read before the offset is applied, so lastY and the deltas stay in raw local
        // coordinates.
        val eventY = event.y.toInt()
        event.offsetLocation(0f, nestedOffsetY.toFloat())
        val result: Boolean
        // Actions other than down, move, up and cancel, such as extra pointers, return false and
        // never reach the WebView.
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                result = super.onTouchEvent(event)
                lastY = eventY
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
                return result
            }

            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up. For example, with lastY 500 and eventY 480
                // the delta is 20; if the parent pre-consumes 12, then 8 is left for the WebView.
                var deltaY = lastY - eventY
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1]
                    // Removes the parent's shift of this view so the next delta measures only
                    // finger movement.
                    lastY = eventY - scrollOffset[1]
                    event.offsetLocation(0f, -scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                }
                result = super.onTouchEvent(event)

                // NestedScroll
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    event.offsetLocation(0f, scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                    lastY -= scrollOffset[1]
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                result = super.onTouchEvent(event)
                stopNestedScroll()
            }

            else -> result = false
        }
        return result
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH)
    }

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH)
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedScroll(
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            offsetInWindow
        )
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    /**
     * Nested scrolling is on from construction, so the parent receives dispatches without any
     * setup call.
     */
    init {
        isNestedScrollingEnabled = true
    }
}
