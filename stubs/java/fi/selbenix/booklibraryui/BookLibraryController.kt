/*
 * Stand-in for fi.selbenix.booklibraryui.BookLibraryController, from the maker's book library UI,
 * a library not in this tree: the members the app calls. The launch creates one when the app
 * config has books. It puts into the view the names of the tabs it is given, one line each, and
 * has no pages of its own to go back from.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager

class BookLibraryController {
    fun showLibraryInView(
        rootContext: Context,
        viewGroup: ViewGroup,
        fragmentManager: FragmentManager,
        tabs: List<Tab>,
        defaultTab: Tab,
        actionBarProvider: ActionBarProvider,
    ) {
        tabs.forEach { tab -> viewGroup.addView(TextView(rootContext).apply { text = tab.name }) }
    }

    fun setLibraryVisible(isVisible: Boolean) {}

    fun onDestroyView(activity: Activity) {}

    /** True when the library consumed the back press; the stand-in never does. */
    fun handleBackPressed(): Boolean = false
}
