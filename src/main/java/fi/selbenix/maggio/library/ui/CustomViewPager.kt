package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Log

/**
 * ViewPager that swallows touch exceptions so they are logged instead of crashing the app.
 */
class CustomViewPager : ViewPager {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : this(context, null)

    /**
     * Logs exceptions thrown by the framework instead of letting them propagate.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ex: Exception) {
            Log.error(ex)
            // Returning false lets the touch go on to the child views.
            false
        }
    }

    /**
     * Logs exceptions thrown by the framework instead of letting them propagate.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (ex: Exception) {
            Log.error(ex)
            // Returning false marks the event as not consumed.
            false
        }
    }
}
