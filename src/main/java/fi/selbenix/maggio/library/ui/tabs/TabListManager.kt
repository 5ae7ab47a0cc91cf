/*
 * Shows the tab titles in a RecyclerView hosted as a drawer and turns a tapped row into a callback
 * with its index, after which the drawer closes. The drawer stays locked closed except while open:
 * openDrawer scrolls to a position and opens it, and the drawer listener unlocks swiping when it
 * opens and relocks it when it closes. An item decoration adds bottom spacing wherever two
 * adjacent rows belong to different tab groups.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R

class TabListManager(
    private val listView: RecyclerView,
    private val drawerLayout: DrawerLayout,
    private val tabTitleProvider: TabTitleProvider,
    layoutInflater: LayoutInflater,
    private val callback: (index: Int) -> Unit,
) : DrawerLayout.DrawerListener {
    /**
     * The tap runs the caller's callback first and only then closes the drawer.
     */
    private val listAdapter = TabListAdapter(tabTitleProvider, layoutInflater) { index ->
        callback(index)
        closeDrawer()
    }

    init {
        // The decoration is added only when the list has none, so reusing the same list for
        // another instance does not double the spacing; any existing decoration also skips it.
        if (listView.itemDecorationCount == 0) {
            listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val position = parent.getChildAdapterPosition(view)
                    // The last row is never compared with a successor; with 5 titles only
                    // positions 0 to 3 get a bottom offset.
                    if (position < tabTitleProvider.count - 1) {
                        // Add spacing after the last item of each tab group
                        if (tabTitleProvider.getTabGroup(position) != tabTitleProvider.getTabGroup(position + 1)) {
                            val groupMargin = parent.context.resources.getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin)
                            outRect.bottom = groupMargin.toInt()
                        } else {
                            // Rows in the same group keep a zero bottom offset, so only group
                            // boundaries are spaced.
                            outRect.bottom = 0
                        }
                    }
                }
            })
        }
        listView.adapter = listAdapter

        drawerLayout.addDrawerListener(this)

        // Starting locked closed means an edge swipe cannot open the drawer; only openDrawer can.
        setAllowSwipe(false)
    }

    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    private fun setAllowSwipe(allow: Boolean) {
        if (allow) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    fun openDrawer(position: Int) {
        listView.scrollToPosition(position)
        if (!drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.openDrawer(listView)
        }
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(false)
    }

    override fun onDrawerOpened(drawerView: View) {
        setAllowSwipe(true)
    }
}
