/*
 * Drives tab switching for a screen that hosts one page fragment per tab in a single container,
 * using exactly one of a bottom navigation bar or a top tab layout. On construction it fills the
 * given bar from the tab list. It then either reuses the fragments already in the fragment
 * manager, as after recreation, or adds one hidden TabFragment per tab, and shows the restored or
 * initial tab. User selections flow from the bar listeners through selectTab and showTab to
 * switchToTab, which hides the old page, shows the new one and syncs the bar back. onDestroyView
 * clears the shared page state, after which switches return early.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode.LABEL_VISIBILITY_LABELED
import com.google.android.material.bottomnavigation.LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
import com.google.android.material.tabs.TabLayout

internal class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView?,
    private val topTabBar: TabLayout?,
    private val containerId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean
) {
    /**
     * The page now shown; the next switch hides it, and reselecting the tab pops it to its root.
     */
    private var currentFragment: Fragment? = null
    var currentTab: ITab? = null
        private set
    /**
     * One fragment per tab, looked up in switchToTab by the tab's index in tabs.
     */
    private var pages: List<Fragment>? = null

    /**
     * selectTab's result tells the bottom bar whether to mark the item selected; an unknown item
     * id yields false.
     */
    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            selectTab(item.itemId)
        }

    private val onTopTabBarItemSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // Each top tab's tag holds its tab id, set when the tabs are built in init.
            val tabId = tab?.tag
            if (tabId is Int) {
                selectTab(tabId)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}

        // Tapping the current top tab again pops its stack to the root.
        override fun onTabReselected(tab: TabLayout.Tab?) {
            popCurrentTabToRoot()
        }
    }

    init {
        // Exactly one bar must be given; passing both or neither throws IllegalStateException.
        check((topTabBar != null) xor (bottomTabBar != null))

        bottomTabBar?.apply {
            labelVisibilityMode = if (showLabels) {
                LABEL_VISIBILITY_LABELED
            } else {
                LABEL_VISIBILITY_UNLABELED
            }
            menu.clear()
            // Each tab's id becomes its menu item id and its list index the item order;
            // identifierInfo wins over localInfo, and a tab with neither gets no item.
            tabs.forEachIndexed { index, tab ->
                tab.identifierInfo?.let {
                    menu.add(0, tab.id, index, it.titleId).setIcon(it.iconId)
                } ?: tab.localInfo?.let {
                    menu.add(0, tab.id, index, it.title).setIcon(it.icon)
                }
            }
            setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        }
        topTabBar?.apply {
            // Top tabs are built only from identifierInfo; tabs without it are skipped.
            tabs.forEach { tab ->
                val identifierInfo = tab.identifierInfo ?: return@forEach
                newTab().apply {
                    setText(identifierInfo.titleId)
                    tag = tab.id
                }.let {
                    addTab(it)
                }
            }
            addOnTabSelectedListener(onTopTabBarItemSelectedListener)
        }
        configureTabs(tabs, initialTab)
    }

    private fun configureTabs(tabs: List<ITab>, initialTab: ITab) {
        fragmentManager ?: return
        // Existing fragments mean the pages were restored, so they are reused and the first
        // non-hidden one becomes the current page.
        pages = if (fragmentManager!!.fragments.isNotEmpty()) {
            val result = fragmentManager!!.fragments
            if (currentFragment == null) {
                currentFragment = result.firstOrNull {
                    !it.isHidden
                }
            }
            result
        } else {
            createTabs(tabs)
        }
        // A restored TabFragment's saved tab id picks the tab, with shouldUpdate false so it is
        // switched to rather than popped; otherwise the initial tab is shown.
        val tabId = (currentFragment as? TabFragment)?.tabId
        if (tabId != null) {
            showTab(tabs.first { it.id == tabId }, false)
        } else {
            showTab(initialTab)
        }
    }

    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        fragmentManager ?: return emptyList()
        val fragments = tabs.map {
            TabFragment.create(it.fragment(), it)
        }
        // Every page is added hidden in its own transaction; switchToTab later shows one.
        fragments.forEach {
            with(fragmentManager!!.beginTransaction()) {
                add(containerId, it)
                hide(it)
                commit()
            }
        }
        return fragments
    }

    private fun popCurrentTabToRoot() {
        val currentFragment = currentFragment ?: return
        (currentFragment as? TabFragment)?.popToRoot()
    }

    /**
     * Shows the matching tab and notifies the listener even when that tab was already current.
     */
    private fun selectTab(itemId: Int): Boolean {
        val tab = tabs.firstOrNull {
            it.id == itemId
        }

        return if (tab != null) {
            showTab(tab)
            tabSelectionListener?.onTabSelected(activity, tab)
            true
        } else {
            false
        }
    }

    private fun showTab(tab: ITab, shouldUpdate: Boolean = true) {
        // Selecting the current tab again pops it to its root; with shouldUpdate false, as on
        // restore, the tab is switched to instead.
        if (tab == currentTab && shouldUpdate) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    private fun switchToTab(tab: ITab) {
        val transaction = fragmentManager?.let { fragmentManager ->
            fragmentManager.beginTransaction()
        } ?: return

        val oldFragment = currentFragment
        val index = tabs.indexOf(tab)
        // Without pages, before setup or after onDestroyView, nothing changes and the transaction
        // is never committed.
        val fragment = pages?.get(index) ?: return

        // Hide and show share one transaction, so the swap commits as one step.
        oldFragment?.run(transaction::hide)

        transaction.show(fragment).commit()
        currentFragment = fragment
        currentTab = tab
        (fragment as? TabVisibility)?.onTabVisibilityChanged(true)
        (oldFragment as? TabVisibility)?.takeIf {
            it != fragment
        }?.onTabVisibilityChanged(false)
        updateTabBarIfNeeded(index)
    }

    /**
     * Brings the visible bar in line with index when a switch was triggered in code, such as on
     * restore.
     */
    private fun updateTabBarIfNeeded(index: Int) {
        with(topTabBar) {
            if (this != null && selectedTabPosition != index) {
                // As with the bottom bar, the listener is detached so the programmatic selection
                // doesn't re-enter selectTab.
                removeOnTabSelectedListener(onTopTabBarItemSelectedListener)
                getTabAt(index)?.select()
                addOnTabSelectedListener(onTopTabBarItemSelectedListener)
            }
        }
        with(bottomTabBar) {
            if (this == null) return
            val selectedItemId = tabs[index].id
            if (selectedItemId != this.selectedItemId) {
                setOnNavigationItemSelectedListener(null)
                this.selectedItemId = selectedItemId
                setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
            }
        }
    }

    /**
     * Re-syncs the shown page to the bottom bar's selected item without popping; throws
     * NoSuchElementException if that item id matches no tab.
     */
    fun checkTabBarState() {
        bottomTabBar ?: return
        val currentItem = tabs.first { it.id == bottomTabBar.selectedItemId }
        // shouldUpdate is false so an already current tab is not popped to its root.
        showTab(currentItem, false)
    }

    /**
     * After this, switchToTab, configureTabs and createTabs return early, since the fragment
     * manager is gone.
     */
    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    /**
     * Pushes fragment onto the current tab's back stack.
     */
    fun openFragment(fragment: Fragment) {
        (currentFragment as TabFragment).replaceFragment(fragment, true)
    }

    /**
     * Only TabFragment pages are popped; other fragments are skipped.
     */
    fun popAllTabsToRoot() {
        pages?.forEach { fragment ->
            (fragment as? TabFragment)?.popToRoot()
        }
    }

    fun hasTab(tab: ITab): Boolean {
        return tabs.contains(tab)
    }

    internal interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }
}
