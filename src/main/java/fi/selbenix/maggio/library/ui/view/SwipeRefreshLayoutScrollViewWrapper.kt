/*
 * Lets pull-to-refresh start only when the attached NestedScrollView sits at scrollY 0; with no
 * scroll view set, the child reports it can scroll up, so refresh never triggers.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshLayoutScrollViewWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : SwipeRefreshLayout(context, attrs) {
    var scrollView: NestedScrollView? = null

    override fun canChildScrollUp(): Boolean {
        return !(scrollView != null && scrollView!!.scrollY == 0)
    }
}
