/*
 * Drives the ViewPager of library tabs for one swiper group. It attaches a LibraryPageAdapter to
 * the pager and hands both to an optional tab navigation controller. It keeps the visible tabs in
 * step with the tab configurations that TabConfigurationProvider delivers. The selected page for
 * each group lives in a companion map shared by all instances, so a new controller for the same
 * group returns to that group's last page. The controller also listens to a front-tab tracker, and
 * between onResume and onPause it is registered with AutomaticNavigationController so other code
 * can scroll it to a tab or an issue.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.SwiperScroller
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import java.lang.ref.WeakReference
import java.util.UUID

@SuppressWarnings("detekt:LongParameterList")
class LibrarySwiperViewController(
    private val viewPager: ViewPager,
    private val appBar: AppBarLayout,
    private val localeContext: LocaleContext,
    private val tabs: List<String>,
    private val groupName: String,
    private val userProfile: UserProfile,
    fragmentManager: FragmentManager,
    private val context: Context,
    allAccessEntitlementProductTags: Array<String>?,
    issueDisplay: ProductAccessGroupDisplay?,
    private val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerFactory: (pagerAdapter: LibraryPageAdapter) -> TabNavigationController?
) : TabConfigurationProvider.UpdateListener, FrontTabTracker.Listener, SwiperScroller {

    /**
     * Records each selected page under this group's key and expands the app bar again after a page
     * change.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        override fun onPageSelected(position: Int) {
            selectedPagePosition[groupName] = position
            appBar.setExpanded(true)
        }

        override fun onPageScrollStateChanged(state: Int) = Unit
    }

    private val libraryPageAdapter: LibraryPageAdapter = LibraryPageAdapter(
        localeContext,
        fragmentManager,
        context,
        issueDisplay,
        object : LibraryPageAdapter.Callbacks {
            // Re-binds the navigation controller to the pager whenever the adapter's pages change.
            // If page names changed, the saved position is reset to -1 (nothing saved) and the
            // pager jumps to the first page without animation.
            override fun onPagesChanged(pageNamesChanged: Boolean) {
                tabNavigationController?.setViewPager(viewPager)

                if (pageNamesChanged) {
                    selectedPagePosition[groupName] = -1
                    viewPager.setCurrentItem(0, false)
                }
            }
        },
        allAccessEntitlementProductTags,
        {
            // Whether the layout specification of the current config selector is enabled
            ConfigSelectorHolder.currentValueObservable.value?.layoutSpec?.enable ?: false
        },
        groupName
    )

    @Suppress("detekt:all")
    private val tabConfigurationProvider: TabConfigurationProvider
    /**
     * Starts as every configured tab and is narrowed to the tabs present in the latest tab
     * configurations. Front-tab ids are resolved against this list.
     */
    private var visibleTabs = tabs
    private var tabNavigationController: TabNavigationController? = null
    private val libraryViewPagerEventWriter: LibraryViewPagerEventWriter

    /**
     * -1 marks a group with no saved page. The key check keeps a position saved by an earlier
     * controller of the same group.
     */
    init {
        if (!selectedPagePosition.containsKey(groupName)) {
            selectedPagePosition[groupName] = -1
        }
        // The adapter is attached before the navigation controller is set up and before the saved
        // page is restored, so both act on this adapter.
        viewPager.adapter = libraryPageAdapter
        // The provider holds this controller only weakly and reports configurations through
        // onTabConfigurationUpdated.
        tabConfigurationProvider = TabConfigurationProvider(userProfile, WeakReference(this), tabs)
        tabNavigationController = tabNavigationControllerFactory(libraryPageAdapter)

        tabNavigationController?.setup(
            titleProvider = tabTitleProvider(),
            viewPager = viewPager,
            onPageChangeListener = pageChangeListener,
            uiConfig = userProfile.uiConfiguration,
            withoutBottomPadding = hideTabs()
        )

        // A new tracker replaces any tracker stored earlier under this group name, and this
        // controller listens to its front-tab changes.
        FrontTabTracker().also {
            it.addListener(this)
            FrontTabTrackerHolder.frontTabTrackers[groupName] = it
        }

        libraryViewPagerEventWriter = LibraryViewPagerEventWriter(tabConfigurationProvider)
        viewPager.addOnPageChangeListener(libraryViewPagerEventWriter)
        viewPager.addOnPageChangeListener(FrontSectionChangeNotifierHolder.frontSectionChangeNotifier)

        // Only positions above 0 are restored. -1 means nothing is saved and 0 is the pager's
        // starting page, so both skip the call.
        val currentSwiperPagePosition = selectedPagePosition[groupName] ?: 0
        if (currentSwiperPagePosition > 0) {
            viewPager.setCurrentItem(currentSwiperPagePosition, false)
        }
    }

    /**
     * With fewer than two tabs, the tab strip gets a single transparent image with an empty title
     * instead of the adapter's titles.
     */
    private fun tabTitleProvider(): TabTitleProvider {
        return if (hideTabs()) {
            object : TabTitleProvider {
                override fun getTitleView(position: Int) = ImageView(context).apply {
                    setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                override fun getCount() = 1
                override fun getTabGroup(position: Int) = TabGroup.TAB_GROUP_CENTER
                override fun getTitle(position: Int) = ""
            }
        } else {
            libraryPageAdapter.getTabTitleProvider()
        }
    }

    /**
     * Tab ids missing from visibleTabs give -1 and are ignored. For example, visibleTabs [a, b, c]
     * and tabId "c" select page 2.
     */
    override fun onFrontTabChanged(tabId: String) {
        val tabIndexIdentifier = visibleTabs.indexOf(tabId)
        if (tabIndexIdentifier > -1) {
            viewPager.currentItem = tabIndexIdentifier
        }
    }

    /**
     * Replays the saved page to the event writer as a page selection. A saved -1 is reported as
     * page 0.
     */
    fun onSwiperDidAppear() {
        val currentSwiperPagePosition = selectedPagePosition[groupName] ?: 0
        val selectedPosition = (if (currentSwiperPagePosition != -1) currentSwiperPagePosition else 0)
        libraryViewPagerEventWriter.onPageSelected(selectedPosition)
    }

    override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>) {
        libraryPageAdapter.setTabConfigurations(tabConfigurations, specialTabsConfiguration)

        // Keeps the order of the constructor's tabs, not the order of the configurations. For
        // example, tabs [a, b, c] with configurations for c and a give visibleTabs [a, c]. The
        // identifier list is rebuilt for every tab checked.
        visibleTabs = tabs.filter { tab ->
            val tabIdentifiers = tabConfigurations.map { it.identifier }
            tabIdentifiers.contains(tab)
        }

        RichieErrorReporting.addBreadcrumb(
            "Found ${tabConfigurations.size} tab configurations for swiper with $groupName as group id"
        )

        // Stores this group's latest configurations, replacing any earlier entry for the same
        // group.
        CurrentTabListHolder.tabsConfiguration += groupName to tabConfigurations
    }

    /**
     * Scrolls with animation to the tab's page. Unknown tab ids are logged and ignored.
     */
    override fun showTabFor(tabId: String) {
        val position = libraryPageAdapter.getItemPosition(tabId)

        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }

        viewPager.setCurrentItem(position, true)
    }

    override fun showTabFor(
        tabId: String,
        scrollingToId: UUID,
        callback: () -> Unit,
    ) {
        val position = libraryPageAdapter.getItemPosition(tabId)

        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }

        viewPager.setCurrentItem(position, true)

        // Fetches the page's item after selecting it. If the item can display issues, it is asked
        // to scroll to the issue id 250 ms later on the main looper, and then the callback runs.
        // The callback is never invoked when the tab is unknown or the item is not an
        // IssueViewDisplayer.
        val item = libraryPageAdapter.instantiateItem(viewPager, position)

        if (item is IssueViewDisplayer) {
            AndroidVersionUtils.mainLooperHandler().postDelayed(
                {
                    (item as IssueViewDisplayer).scrollToDisplayIssue(scrollingToId.toString())
                    callback.invoke()
                },
                250L
            )
        }
    }

    /**
     * Counts the constructor's tabs, not visibleTabs, so hiding is decided once from the full
     * list.
     */
    private fun hideTabs(): Boolean {
        return tabs.size < 2
    }

    /**
     * Removing the entry on pause means automatic navigation only reaches this swiper between
     * onResume and onPause.
     */
    fun onPause() {
        AutomaticNavigationController.swiperScrollers.remove(groupName)
    }

    fun onResume() {
        AutomaticNavigationController.swiperScrollers[groupName] = this
    }

    companion object {
        /**
         * Shared by every instance for the life of the process and keyed by group name, so
         * positions survive a controller being re-created.
         */
        private var selectedPagePosition: MutableMap<String, Int> = mutableMapOf()
    }
}
