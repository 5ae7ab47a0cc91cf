package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * FrameLayout which has a [tapHandler] that allows intercepting the tap event. If [tapHandler] returns
 * true, the event is not propagated to child views.
 */
class TouchInterceptorFrameLayout
@JvmOverloads
constructor(context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0)
        : FrameLayout(context, attrs, defStyleAttr) {

    var tapHandler: ((MotionEvent) -> Boolean)? = null
    private var startClickTime: Long = 0L
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            startClickTime = System.currentTimeMillis()
        } else if (
                ev?.action == MotionEvent.ACTION_UP &&
                System.currentTimeMillis() - startClickTime < ViewConfiguration.getTapTimeout() * 3) {
            // Returning true takes the gesture from child views; with no handler, children keep
            // it.
            return tapHandler?.invoke(ev) ?: false
        }
        return super.onInterceptTouchEvent(ev)
    }
}
