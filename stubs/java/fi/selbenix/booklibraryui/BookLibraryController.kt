/*
 * Stand-in for fi.selbenix.booklibraryui.BookLibraryController, from the maker's book library UI,
 * a library not in this tree: the members the app calls. Nothing in this build creates one, so
 * the app's Provider.bookLibraryController holds none and the books tab shows nothing.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager

interface BookLibraryController {
    fun showLibraryInView(
        rootContext: Context,
        viewGroup: ViewGroup,
        fragmentManager: FragmentManager,
        tabs: List<Tab>,
        defaultTab: Tab,
        actionBarProvider: ActionBarProvider,
    )

    fun setLibraryVisible(isVisible: Boolean)

    fun onDestroyView(activity: Activity)

    /** True when the library consumed the back press. */
    fun handleBackPressed(): Boolean
}
