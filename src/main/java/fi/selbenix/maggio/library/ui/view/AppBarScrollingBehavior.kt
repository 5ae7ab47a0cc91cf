/*
 * Lets an app bar in a CoordinatorLayout collapse during nested scrolling only while
 * hideBarOnScroll is true.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class AppBarScrollingBehavior @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, var hideBarOnScroll: Boolean = true) : AppBarLayout.Behavior(context, attrs) {
    /**
     * When hiding is off, consumed stays untouched, so the scrolling child keeps the full dy and
     * the bar does not move.
     */
    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: AppBarLayout, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        if (hideBarOnScroll) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        }
    }
}
