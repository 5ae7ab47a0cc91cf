package fi.selbenix.maggio.library.ui.tabs

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * Tab bar that navigates the pages of a view pager.
 */
interface TabNavigator {

    /**
     * Set the view pager for the tab navigator
     */
    fun setViewPager(viewPager: ViewPager)

    /**
     * Set the appearance theme for the tab navigator
     */
    fun setTheme(theme: TabNavigatorTheme)

    /**
     * Use a tab title provider to fill in what tabs to show
     */
    fun setTabTitleProvider(tabTitleProvider: TabTitleProvider)

    /**
     * Set the tap to scroll to top listener
     */
    fun setTapToScrollToTopListener(tapToScrollToTopListener: TapToScrollToTopListener)

    /**
     * Set a page change listener for the tab navigator
     */
    fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener)
}
