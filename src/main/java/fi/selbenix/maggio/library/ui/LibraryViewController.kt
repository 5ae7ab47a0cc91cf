/*
 * Builds the library screen's tabs and keeps track of which one is selected. With tab groups, each
 * group config becomes an ITab, and its fragment is picked by the group type. With no groups, a
 * single tab holds every tab identifier in one swiper. The TabBarController receives these tabs in
 * init and reports selections to onTabSelected, which stores the tab id in a companion-level
 * index, so the next controller instance reopens the same tab. showProduct and showTab find the
 * group that contains a tab, select that group's bottom bar item, and hand scrolling to the swiper
 * scroller that AutomaticNavigationController registers under the group's identifier.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import fi.joroistenlehti.R
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.localnews.LocalNewsFragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration

import java.util.UUID

class LibraryViewController(
    activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView,
    private val bottomTabBarConfiguration: BottomTabBarConfiguration,
    private val tabConfigs: List<TabConfiguration>,
    private val tabGroups: List<TabGroupConfig>?,
    private val isMaggioEnabled: Boolean,
    val useN3K: Boolean,
) : TabBarController.TabSelectionListener {
    /**
     * The asset pack is read once, at construction. A group whose icon cannot be resolved gets an
     * empty ColorDrawable instead.
     */
    private val assetPack: AssetPack? = AssetPackHolder.assetPack

    private var tabBarController: TabBarController

    /**
     * tabsFromGroups runs before TabBarController is built, so the initial tab is tabs[tabIndex];
     * a stored index past the new tab count falls back to the first tab.
     */
    init {
        val tabs = tabsFromGroups()
        if (tabIndex !in tabs.indices) tabIndex = 0
        tabBarController = TabBarController(
            activity,
            fragmentManager,
            bottomTabBar,
            null,
            R.id.m_library_content_view,
            tabs,
            tabs[tabIndex],
            this,
            true
        )
        // With tab groups, the bar is styled by the configuration. Without them, the one tab from
        // singleTabFromTabConfigs has no need for a bar, so the bar is hidden.
        tabGroups?.let { bottomTabBarConfiguration.configureBottomTabBar(bottomTabBar) } ?: run {
            bottomTabBar.visibility = View.GONE
        }
    }

    /**
     * The identifiers keep the configuration order, and the fixed pages follow. Bookmarks are
     * added only if a provider exists and Maggio is enabled, downloads only if Maggio is enabled,
     * and settings always comes last. For example, configs "a" and "b", with Maggio enabled and a
     * provider present, give [a, b, _bookmarks_, _downloads_, _settings_].
     */
    private fun singleTabFromTabConfigs(): List<ITab> {
        val tabIdentifiers =
            ArrayList(tabConfigs.mapNotNull { it.identifier })

        val hasBookmarksProvider = BookmarksProviderHolder.bookmarksProvider() != null && isMaggioEnabled
        val printIsAllowed = isMaggioEnabled

        if (hasBookmarksProvider) tabIdentifiers.add("_bookmarks_")
        if (printIsAllowed) tabIdentifiers.add("_downloads_")
        tabIdentifiers.add("_settings_")
        return listOf(object : ITab {
            override fun fragment(): Fragment {
                return LibrarySwiperFragment.create(
                    tabIdentifiers,
                    "_richie_library_"
                )
            }

            // This is the only tab, so id 0 matches the tabIndex that init resets to 0.
            override val id = 0

            override val localInfo = ITab.LocalInfo("", ColorDrawable())

            override val identifierInfo: ITab.IdentifierInfo? = null
        })
    }

    private fun tabsFromGroups(): List<ITab> {
        val tabGroups = tabGroups ?: return singleTabFromTabConfigs()

        // Each tab's id is its list index. This keeps tabIndex, the stored selection, and the
        // bottomTabBar.selectedItemId values set in showProduct and showTab in step.
        return tabGroups.mapIndexed { index, config ->
            object : ITab {
                // The fragment is built on each call from the captured config, not cached here.
                override fun fragment(): Fragment {
                    return when (config.type) {
                        TabGroupConfig.Type.GROUP -> LibrarySwiperFragment.create(
                            config.tabs ?: ArrayList(), config.name
                        )
                        TabGroupConfig.Type.EDITABLE_FEED -> {
                            val tabName = config.name
                            if (useN3K) {
                                LocalNews3000Fragment.create(tabName)
                            } else {
                                LocalNewsFragment.create(tabName)
                            }
                        }
                        TabGroupConfig.Type.BOOKS -> BooksContainerFragment.create(
                            config.booksTabs ?: listOf()
                        )
                        // A SEARCH group without searchBaseUrl throws IllegalStateException when
                        // its fragment is created.
                        TabGroupConfig.Type.SEARCH -> {
                            SearchNewsFragment.create(
                                checkNotNull(config.searchBaseUrl),
                                config.name
                            )
                        }
                    }
                }

                override val id = index

                override val localInfo =
                    ITab.LocalInfo(
                        config.name, assetPack?.getDrawable(config.icon) ?: ColorDrawable()
                    )

                override val identifierInfo: ITab.IdentifierInfo? = null
            }
        }
    }

    fun showProduct(productId: String, scrollToId: UUID, callback: () -> Unit) {
        // The first config wins if its productTag equals productId, or if its productTags or
        // secondaryProductTags contain it.
        val product = tabConfigs.firstOrNull {
            it.productTag == productId ||
                it.productTags?.contains(productId) == true ||
                it.secondaryProductTags?.contains(productId) == true
        }

        // If no config matches, or the match has no identifier, the callback runs right away and
        // no navigation happens.
        val tabId = product?.identifier ?: return callback()

        val group = tabGroups?.firstOrNull { it.tabs?.contains(tabId) == true }
        // A tab outside every group, or no tab groups at all, leaves the bar selection unchanged.
        // groupIdOrDefault(null) then supplies the key for the swiper lookup.
        if (group != null) {
            bottomTabBar.selectedItemId = tabGroups?.indexOf(group) ?: 0
        }

        val tabGroupIdentifier = groupIdOrDefault(group?.name)
        val swiperScroller =
            AutomaticNavigationController.swiperScrollers[tabGroupIdentifier]
        swiperScroller?.showTabFor(tabId, scrollToId, callback)
    }

    /**
     * This follows the same group lookup and selection as showProduct, but has no scroll target
     * and no callback.
     */
    fun showTab(tabId: String) {
        val group = tabGroups?.firstOrNull { it.tabs?.contains(tabId) == true }
        if (group != null) {
            bottomTabBar.selectedItemId = tabGroups?.indexOf(group) ?: 0
        }
        val tabGroupIdentifier = groupIdOrDefault(group?.name)
        val swiperScroller =
            AutomaticNavigationController.swiperScrollers[tabGroupIdentifier]
        swiperScroller?.showTabFor(tabId)
    }

    fun onDestroyView() {
        tabBarController.onDestroyView()
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        // Because tab ids equal list indices, this value is the index that init uses next time.
        tabIndex = tab.id
    }

    companion object {
        /**
         * It lives in the companion, so it is shared by all instances and outlasts a single
         * controller while the process lives.
         */
        private var tabIndex = 0
    }
}
