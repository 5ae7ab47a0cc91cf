/*
 * ViewPager whose paging gestures can be switched off at runtime through isSwipeEnabled, while
 * other behaviour is left to ViewPager.
 */
package fi.selbenix.swiper

import android.content.Context
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * View pager which has enable / disable swipe.
 */
public class SwiperViewPager(context: Context) : ViewPager(context) {
    public var isSwipeEnabled: Boolean = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (isSwipeEnabled) {
            super.onInterceptTouchEvent(event)
        } else {
            // Not intercepting lets child views keep receiving the whole gesture.
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isSwipeEnabled) {
            super.onTouchEvent(event)
        } else {
            // The pager consumes no touches itself, so a drag cannot change pages.
            false
        }
    }
}
