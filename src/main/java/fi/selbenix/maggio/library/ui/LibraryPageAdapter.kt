/*
 * Supplies the fragments, titles and tab-bar views for a pager of library tabs, all derived from
 * an array of tab configurations plus a special-tabs configuration handed in through
 * setTabConfigurations. Each position is classified by its configuration's identifier: the
 * reserved identifiers for bookmarks, downloads and settings map to fixed fragment types, and any
 * other configuration picks a fragment type by which of its fields are set. getItem records each
 * fragment it creates in a sparse array that destroyItem prunes, so getFragmentAt only returns
 * pages the pager still holds. After notifyDataSetChanged, getItemPosition compares existing
 * fragments with the current configurations to decide whether the pager keeps or rebuilds them. A
 * TabTitleProvider object exposes the same data to the tab bar, including the pinned group of each
 * tab.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import fi.joroistenlehti.R
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.NewsFragment
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import java.util.Arrays

/**
 * The behavior flag 0 passed to FragmentStatePagerAdapter is the library's user-visible-hint mode,
 * not the mode that resumes only the current fragment.
 */
class LibraryPageAdapter(
    private val localeContext: LocaleContext,
    fm: FragmentManager,
    private val context: Context,
    private val productAccessGroupDisplay: ProductAccessGroupDisplay?,
    private val listener: Callbacks,
    private val allAccessEntitlementProductTags: Array<String>?,
    private val shouldCreateN3KFragments: () -> Boolean,
    private val groupId: String
) : FragmentStatePagerAdapter(fm, 0) {

    /**
     * Invoked once at the end of every setTabConfigurations call, after the pager has been
     * notified.
     */
    interface Callbacks {
        fun onPagesChanged(groupChanged: Boolean)
    }

    /**
     * Advanced by the previous tab count each time a differing configuration set arrives, e.g.
     * from 0 to 5 when a five-tab array is replaced.
     */
    private var itemIdentifierStart = 0
    private var tabConfigurations: Array<TabConfiguration>? = null
    private var specialTabConfigurations: SpecialTabsConfiguration? = null
    /**
     * Keyed by pager position; filled by getItem and cleared by destroyItem.
     */
    private val registeredFragments = SparseArray<Fragment>()
    /**
     * Stays true until the first setTabConfigurations call, so the initial load never reports a
     * group change.
     */
    private var firstTabsSet = true

    private val tabTitleProvider = object : TabTitleProvider {
        override fun getCount(): Int = this@LibraryPageAdapter.count

        override fun getTitle(position: Int): String = getPageTitle(position).toString()

        override fun getTitleView(position: Int) = getViewForIndex(position)

        // Special tabs default to pinning 2 (right) unless their special configuration supplies a
        // pinning, while regular tabs default to 0 (center).
        override fun getTabGroup(position: Int): TabGroup {
            return if (positionIsBookmarks(position)) {
                var pinning: Int = 2

                specialTabConfigurations?.bookmarks?.let { bookmarksConfig ->
                    pinning = bookmarksConfig.pinning
                }

                pinningToTabGroup(pinning)
            } else if (positionIsDownloads(position)) {
                var pinning: Int = 2

                specialTabConfigurations?.downloads?.let { downloadsConfig ->
                    pinning = downloadsConfig.pinning
                }

                pinningToTabGroup(pinning)
            } else if (positionIsSettings(position)) {
                var pinning: Int = 2

                specialTabConfigurations?.settings?.let { settingsTabConfiguration ->
                    pinning = settingsTabConfiguration.pinning
                }

                pinningToTabGroup(pinning)
            } else {
                var pinning: Int = 0

                // A position past the end of the array keeps the center default instead of
                // throwing.
                tabConfigurations?.let { configs ->
                    if (position < configs.size) {
                        pinning = configs[position].getPinning()
                    }
                }

                pinningToTabGroup(pinning)
            }
        }
    }

    /**
     * Reserved identifiers are checked first; for other configurations the first matching field
     * wins, in the order mainProductTags, isNewsTab, contentUrl, product tags, springboard config,
     * so a configuration with both mainProductTags and contentUrl becomes a LatestIssuesFragment.
     * When nothing matches, a preview deployment gets a settings page and other builds get null,
     * which getItem replaces with a plain Fragment.
     */
    private fun createFragment(position: Int): Fragment? {
        if (positionIsBookmarks(position)) {
            return BookmarksFragment.newInstance()
        } else if (positionIsDownloads(position)) {
            return DownloadedIssuesFragment.newInstance(position)
        } else if (positionIsSettings(position)) {
            return SettingsPageFragment.newInstance()
        } else {
            tabConfigurations?.let { confArray ->
                val configuration = confArray[position]

                if (configuration.mainProductTags != null) {
                    return LatestIssuesFragment.newInstance(
                        configuration.mainProductTags!!,
                        configuration.secondaryProductTags,
                        configuration.organizationTag,
                        configuration.publishDateAdditionalSecondaryProductTags,
                        configuration.publishDateTimezone,
                        configuration.newsFeedConfig,
                        position,
                        allAccessEntitlementProductTags,
                        groupId
                    )
                } else if (configuration.isNewsTab) {
                    // Every news tab receives the same identifier: the first one found across all
                    // tabs, not one from its own configuration.
                    val firstAdSlotIdentifier: String? = getFirstAdSlotIdentifier()

                    // The lambda is evaluated on each creation, so a change in its answer affects
                    // only fragments created afterwards.
                    return if (shouldCreateN3KFragments()) {
                        News3000Fragment.newInstance(
                            position,
                            configuration.newsFeedConfig,
                            firstAdSlotIdentifier,
                            allAccessEntitlementProductTags,
                            groupId,
                            configuration.name
                        )
                    } else {
                        NewsFragment.newInstance(
                            position,
                            configuration.newsFeedConfig,
                            firstAdSlotIdentifier,
                            allAccessEntitlementProductTags,
                            groupId
                        )
                    }
                } else if (configuration.contentUrl != null) {
                    // With no decorator installed, or a decorator that returns null, the
                    // undecorated content URL is used.
                    val decorator = UrlAnalyticsDecoratorHolder.decorator()
                    val url: String =
                        decorator?.decorateUrl(configuration.contentUrl) ?: configuration.contentUrl
                    return WebFragment.createWebFragment(
                        url,
                        position,
                        PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                        false,
                        configuration.urlContentTokenFragmentKey
                    )
                } else if (configuration.getProductTags() != null) {
                    return ProductsFragment.newInstance(
                        configuration.getProductTags()!!,
                        configuration.organizationTag,
                        position,
                        configuration.newsFeedConfig,
                        groupId
                    )
                } else if (configuration.getSpringboardConfig() != null) {
                    // Springboard entries are resolved against the whole configuration array, not
                    // just this tab.
                    val springboardTabs =
                        getSpringboardTabs(configuration.getSpringboardConfig()!!, confArray)

                    return SpringboardFragment.newInstance(
                        configuration.getSpringboardConfig()!!,
                        springboardTabs,
                        position,
                        configuration.editorialPicksConfiguration,
                        productAccessGroupDisplay
                    )
                }
            }
        }

        if (LibraryDeployment.isPreview()) {
            return SettingsPageFragment.newInstance()
        }

        return null
    }

    /**
     * Scans tabs in order and returns the first non-null ad slot identifier from any news feed
     * config; the plain return inside the lambda exits this function directly. Null when no
     * configurations are set or none carries an identifier.
     */
    private fun getFirstAdSlotIdentifier(): String? {
        return tabConfigurations?.firstNotNullOfOrNull {
            if (it.newsFeedConfig?.adSlotIdentifier != null) {
                return it.newsFeedConfig!!.adSlotIdentifier!!
            } else {
                return@firstNotNullOfOrNull null // Continue looking
            }
        }
    }

    private fun getSpringboardTabs(
        config: SpringboardConfig,
        tabConfigs: Array<TabConfiguration>
    ): Array<SpringboardTab> {
        // Each springboard product tag is treated as a tab identifier and looked up by identifier.
        // Unknown identifiers are dropped silently and tabs without product tags are dropped with
        // a warning, so ["a", "b"] where only "a" has product tags yields one SpringboardTab.
        // Order follows the springboard's list.
        return config.productTags.mapNotNull { tabName ->
            val tabConfig = tabConfigs.find { it.identifier == tabName }

            if (tabConfig == null) {
                return@mapNotNull null
            }

            if (tabConfig.getProductTags() == null) {
                Log.warn("No product tags in tab configuration.")
                return@mapNotNull null
            }

            return@mapNotNull SpringboardTab(tabName, tabConfig.getProductTags()!!)
        }.toTypedArray()
    }

    /**
     * Special tabs whose special configuration sets a title get a bare TextView; otherwise they
     * get an ImageView showing the asset pack icon, or the bundled drawable when the pack is
     * absent or lacks that file. Regular tabs always get a TextView.
     */
    private fun getViewForIndex(position: Int): View {
        val resources: Resources = context.resources
        val assetPack = AssetPackHolder.assetPack

        return if (positionIsBookmarks(position)) {
            specialTabConfigurations?.bookmarks?.let { bookmarksTabConfig ->
                if (bookmarksTabConfig.title != null) {
                    return TextView(context)
                }
            }
            ImageView(context).apply {
                val bookmarkPackIcon = assetPack?.getDrawable("bookmark-tabbar-icon.png")

                if (bookmarkPackIcon != null) {
                    setImageDrawable(bookmarkPackIcon)
                } else {
                    setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_bookmark_black_24dp,
                            null
                        )
                    )
                }
            }
        } else if (positionIsDownloads(position)) {
            specialTabConfigurations?.downloads?.let { downloadsTabConfig ->
                if (downloadsTabConfig.title != null) {
                    return TextView(context)
                }
            }
            ImageView(context).apply {
                val archivePackIcon = assetPack?.getDrawable("archive-tabbar-icon.png")

                if (archivePackIcon != null) {
                    setImageDrawable(archivePackIcon)
                } else {
                    setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_archive_black_24dp,
                            null
                        )
                    )
                }
            }
        } else if (positionIsSettings(position)) {
            specialTabConfigurations?.settings?.let { settingsTabConfig ->
                if (settingsTabConfig.title != null) {
                    return TextView(context)
                }
            }
            ImageView(context).apply {
                val settingsPackIcon = assetPack?.getDrawable("settings-tabbar-icon.png")

                if (settingsPackIcon != null) {
                    setImageDrawable(settingsPackIcon)
                } else {
                    setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_settings_black_24dp,
                            null
                        )
                    )
                }
            }
        } else {
            TextView(context)
        }
    }

    /**
     * Never hands null to the pager; only fragments built from a configuration are registered, and
     * the plain placeholder Fragment is not.
     */
    override fun getItem(position: Int): Fragment {
        val fragment = createFragment(position)
        if (fragment != null) {
            registeredFragments.put(position, fragment)
            return fragment
        }
        return Fragment()
    }

    /**
     * Special fragments are located by their reserved identifier wherever it now sits, and get
     * POSITION_NONE if it was removed. Other fragments are kept at their stored position only if
     * the configuration there still matches. For example, if a tab moves from index 2 to 3, the
     * configuration at 2 no longer matches, POSITION_NONE is returned and the pager recreates the
     * page.
     */
    override fun getItemPosition(fragment: Any): Int {
        if (fragment is BookmarksFragment) {
            return indexOfFragmentById("_bookmarks_")
        }
        if (fragment is DownloadedIssuesFragment) {
            return indexOfFragmentById("_downloads_")
        }
        if (fragment is SettingsPageFragment) {
            return indexOfFragmentById("_settings_")
        }
        tabConfigurations?.let { safeTabConfigurations ->
            if (safeTabConfigurations.isEmpty()) {
                Log.warn("asked for position of ProductsFragment when no products loaded?, fragment: $fragment")
                return PagerAdapter.POSITION_NONE
            }

            if (fragment is TabConfigEquality) {
                val position = fragment.position
                if (position >= safeTabConfigurations.size) {
                    Log.warn("Fragment does not have an associated tab configuration")
                    return PagerAdapter.POSITION_NONE
                }
                return if (fragment.matches(safeTabConfigurations[position])) position
                else PagerAdapter.POSITION_NONE
            } else if (fragment.javaClass == Fragment::class.java) {
                // The plain Fragment returned by getItem for an unmatched configuration is
                // always recreated.
                return PagerAdapter.POSITION_NONE
            } else {
                // Every fragment built from a tab configuration must implement TabConfigEquality.
                throw IllegalStateException("Fragment type not supported")
            }
        } ?: return PagerAdapter.POSITION_NONE
    }

    /**
     * Maps the -1 of indexOfFirst to POSITION_NONE; otherwise the search is repeated to return the
     * found index.
     */
    private fun indexOfFragmentById(identifier: String) =
        when (tabConfigurations?.indexOfFirst { it.identifier == identifier }
            ?.takeIf { it != -1 }) {
            null -> PagerAdapter.POSITION_NONE
            else -> tabConfigurations?.indexOfFirst { it.identifier == identifier }!!
        }

    /**
     * Dropping the entry keeps getFragmentAt from returning a fragment the pager has released.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        registeredFragments.remove(position)
    }

    /**
     * Special tabs are entries in this same array, identified by reserved identifiers, so the
     * count includes them.
     */
    override fun getCount(): Int {
        return tabConfigurations?.size ?: 0
    }

    /**
     * Special tabs use their configured title or fall back to a localized string. Regular tabs use
     * the configuration name, and an empty string when the name is null, the position is out of
     * range or no configurations are set.
     */
    override fun getPageTitle(position: Int): CharSequence {
        if (positionIsBookmarks(position)) {
            return specialTabConfigurations?.bookmarks?.title ?: localeContext.getString(R.string.ui_tab_title_bookmarks)
        }
        if (positionIsDownloads(position)) {
            return specialTabConfigurations?.downloads?.title ?: localeContext.getString(R.string.ui_tab_title_downloads)
        }
        if (positionIsSettings(position)) {
            return specialTabConfigurations?.settings?.title ?: localeContext.getString(R.string.ui_menu_title_settings)
        }
        tabConfigurations?.let { confArray ->
            if (position < 0 || position >= confArray.size) {
                Log.error("Postion out of tabConfigurations bound")
                return ""
            }

            return if (confArray.isEmpty()) {
                ""
            } else confArray[position].name ?: ""
        } ?: return ""
    }

    private fun positionIsBookmarks(position: Int): Boolean {
        return positionIsId(position, "_bookmarks_")
    }

    private fun positionIsDownloads(position: Int): Boolean {
        return positionIsId(position, "_downloads_")
    }

    private fun positionIsSettings(position: Int): Boolean {
        return positionIsId(position, "_settings_")
    }

    /**
     * Returns false when no configurations are set or the array is empty; otherwise compares the
     * identifier at that index.
     */
    private fun positionIsId(position: Int, identifier: String): Boolean {
        tabConfigurations?.let { safeTabConfigurations ->
            if (safeTabConfigurations.isEmpty()) {
                return false
            }
            return safeTabConfigurations[position].identifier == identifier
        } ?: return false
    }

    fun setTabConfigurations(
        tabConfigurations: Array<TabConfiguration>,
        specialTabConfigurations: SpecialTabsConfiguration
    ) {
        // Arrays.equals compares elements with equals, so an equal but newly built array counts as
        // unchanged.
        val changed =
            !(Arrays.equals(this.tabConfigurations, tabConfigurations)
                    && this.specialTabConfigurations == specialTabConfigurations)
        val numberOfCurrentTabItems = this.tabConfigurations?.size ?: 0
        if (changed) {
            itemIdentifierStart += numberOfCurrentTabItems
        }
        this.tabConfigurations = tabConfigurations
        this.specialTabConfigurations = specialTabConfigurations
        // The pager is notified before the listener, so pages are re-evaluated through
        // getItemPosition before the callback runs.
        notifyDataSetChanged()

        // On the first call changed is true but firstTabsSet is also true, so the listener
        // receives false; later calls report true only when something actually differed.
        listener.onPagesChanged(changed && !firstTabsSet)

        firstTabsSet = false
    }

    /**
     * Only re-notifies the pager; the stored configurations are left in place, and an
     * IllegalStateException raised while notifying is dropped so clear never throws it.
     */
    fun clear() {
        try {
            notifyDataSetChanged()
        } catch (ex: IllegalStateException) {
            // Ignored.
        }
    }

    /**
     * Null for any position whose fragment was never created by getItem or has since been
     * destroyed.
     */
    fun getFragmentAt(position: Int) = registeredFragments[position]

    fun getTabTitleProvider() = tabTitleProvider

    /**
     * Public lookup by tab identifier: returns the first matching index, or POSITION_NONE when
     * there is no match or no configurations.
     */
    fun getItemPosition(tabIdentifier: String): Int {
        tabConfigurations?.let { safeTabConfigurations ->
            var result = PagerAdapter.POSITION_NONE
            for ((index, item) in safeTabConfigurations.withIndex()) {
                if (tabIdentifier == item.identifier) {
                    result = index
                    break
                }
            }
            return result
        } ?: return PagerAdapter.POSITION_NONE
    }

    // Pinning values: 0 = center, 1 = left, 2 = right
    private fun pinningToTabGroup(pinning: Int): TabGroup {
        // Unknown pinning values, e.g. 7, fall back to center just like 0.
        return when (pinning) {
            0 -> TabGroup.TAB_GROUP_CENTER
            1 -> TabGroup.TAB_GROUP_LEFT
            2 -> TabGroup.TAB_GROUP_RIGHT
            else -> TabGroup.TAB_GROUP_CENTER
        }
    }

}
