/*
 * Resets the scroll of the fragment on the ViewPager's current page, doing nothing when the
 * adapter has no fragment at that position or the fragment is not a ScrollableFragment.
 */
package fi.selbenix.maggio.library.ui.view

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

class LibraryPageScroller(private val viewPager: ViewPager, private val libraryPageAdapter: LibraryPageAdapter) {

    fun scrollCurrentPageToTop() {
        val page = viewPager.currentItem
        val fragment: Fragment = libraryPageAdapter.getFragmentAt(page) ?: return
        if (fragment is ScrollableFragment) {
            (fragment as ScrollableFragment).resetScroll()
        }
    }
}
