/*
 * Keeps a scrolling child as tall as the space from the app bar's bottom edge to the bottom of the
 * CoordinatorLayout, then lets the base behaviour do its usual offsetting.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * Variant of [com.google.android.material.appbar.AppBarLayout.ScrollingViewBehavior]
 *
 * Sizes the child so that it fills the space below the app bar.
 */
internal class ViewPagerScrollingBehavior @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppBarLayout.ScrollingViewBehavior(context, attrs) {

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Other dependencies get only the base handling.
        if (dependency !is AppBarLayout) return super.onDependentViewChanged(parent, child, dependency)

        val params = child.layoutParams as CoordinatorLayout.LayoutParams
        // For example, a 1000px parent with the app bar bottom at 150 gives 850. As the bar
        // collapses, the child grows.
        params.height = parent.height - dependency.bottom
        // Reassigning the params requests a layout, so the new height takes effect.
        child.layoutParams = params

        return super.onDependentViewChanged(parent, child, dependency)
    }
}
