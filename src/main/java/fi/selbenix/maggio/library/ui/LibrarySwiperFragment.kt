/*
 * Shows a swipeable library of tab pages. onCreate reads the tab ids and the user profile,
 * onCreateView picks a layout from the navigation mode, and onViewCreated sets the app bar
 * scrolling behaviour, adds the top bar and miniplayer in buttons mode, and builds a
 * LibrarySwiperViewController over the ViewPager. Pause, resume and tab-visibility events are
 * passed on to that controller. A visibility event that arrives before the controller exists is
 * stored and replayed once it is built. Subscriptions live in disposeBag, which is cleared with
 * the view and disposed with the fragment.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.joroistenlehti.R
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.getCompatFragmentManager
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.AppBarScrollingBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.rxjava.disposables.CompositeDisposable

class LibrarySwiperFragment : Fragment(), TabVisibility {

    /**
     * Read from the singleton holder once, when the fragment is constructed, and passed unchanged
     * to the controller.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Null until onViewCreated builds it. It stays null when appConfig is missing or
     * createViewPagerViewController bails out, so every use goes through a safe call.
     */
    private var librarySwiperViewController: LibrarySwiperViewController? = null

    private var userProfile: UserProfile? = null
    private var tabs: ArrayList<String>? = null
    /**
     * Set when the tab becomes visible before the controller exists. onViewCreated replays the
     * event and resets the flag.
     */
    private var pendingOnTabDidBecomeVisible: Boolean = false
    /**
     * One instance serves both the AUTO layout choice in onCreateView and the
     * TabNavigationController.
     */
    private val appLogoProvider: AppLogoProvider = AppLogoProvider()
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // navigationMode() reads this profile, so it must be set before onCreateView picks a
        // layout.
        userProfile = UserProfile.newInstance(context)
        arguments?.let { arguments ->
            tabs = arguments.getStringArrayList(TAB_IDS_KEY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val useLabeledNavigationButtonBar = resources.getBoolean(R.bool.m_use_compact_tab_navigator)
        @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
        return when (navigationMode()) {
            NavigationMode.TABBED -> inflater.inflate(R.layout.m_library_swiper, container, false)
            NavigationMode.MENU -> inflater.inflate(R.layout.m_library_swiper_compact, container, false)
            NavigationMode.WITH_BUTTONS -> inflater.inflate(R.layout.m_library_swiper_buttons, container, false)
            // Compact layout only when the resource flag is true and the provider has a menu logo.
            // For example, the flag true with a null logo falls back to the tabbed layout.
            NavigationMode.AUTO ->  {
                if (useLabeledNavigationButtonBar && appLogoProvider.appLogoDrawableForMenuTabNavigator != null) {
                    inflater.inflate(R.layout.m_library_swiper_compact, container, false)
                } else {
                    inflater.inflate(R.layout.m_library_swiper, container, false)
                }
            }
        }
    }

    override fun onDestroy() {
        // dispose() is final, so it runs only here, once the fragment itself is gone.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // clear() drops the view's subscriptions but keeps the bag usable for a recreated view.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        librarySwiperViewController?.onResume()
    }

    /**
     * Only the visible case acts; hide events are ignored.
     */
    override fun onTabVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            librarySwiperViewController?.let { vc ->
                vc.onSwiperDidAppear()
            } ?: run {
                pendingOnTabDidBecomeVisible = true
            }
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults to false when the profile or its config is missing.
        val hideHeaderOnScroll = userProfile?.appConfig?.hideHeaderOnScroll ?: false
        // The cast throws unless the appbar's parent is a CoordinatorLayout, so every layout
        // chosen in onCreateView must keep that structure.
        view.findViewById<View>(R.id.appbar).let {
            val behavior = AppBarScrollingBehavior(requireContext(), null, hideHeaderOnScroll)
            (it.layoutParams as CoordinatorLayout.LayoutParams).behavior = behavior
        }

        // Only buttons mode sets up the top bar and miniplayer. The resulting subscription is
        // cleared in onDestroyView.
        if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            val topbarConfig = userProfile?.appConfig?.topBarConfig
            manageMiniplayer(setupTopBarInView(view, topbarConfig), userProfile?.appConfig?.miniplayerConfig)
                .disposeIn(disposeBag)
        }

        // Without appConfig no controller is built and a pending visibility flag stays set.
        userProfile?.appConfig?.let {
            val viewPager = view.findViewById<ViewPager>(R.id.m_viewpager)
            librarySwiperViewController = createViewPagerViewController(it, viewPager)
            // Runs after the assignment, so the replayed call reaches the new controller instead
            // of setting the flag again.
            if (pendingOnTabDidBecomeVisible) {
                onTabVisibilityChanged(true)
                pendingOnTabDidBecomeVisible = false
            }
        }
    }

    /**
     * Returns null when the fragment manager, context, tabs, profile or view is missing. The
     * fragment then runs without a controller.
     */
    private fun createViewPagerViewController(config: AppConfig, pager: ViewPager): LibrarySwiperViewController? {
        val fragmentManager = getCompatFragmentManager()
        fragmentManager ?: return null

        val context = context
        context ?: return null

        val tabs = tabs
        tabs ?: return null

        val userProfile = userProfile
        userProfile ?: return null

        val v = view
        v ?: return null

        // With no special tab configuration, three entries with a null value and 0 are used.
        val specialTabsConfiguration = userProfile.appConfig?.specialTabsConfiguration
            ?: SpecialTabsConfiguration(
                SpecialTabConfig(null, 0),
                SpecialTabConfig(null, 0),
                SpecialTabConfig(null, 0)
            )
        val allAccessEntitlementProductTags = config.allAccessEntitlementProductTags
        val productAccessGroupDisplay = config.productAccessGroupDisplay
        val slidingTabLayout = v.findViewById<SlidingTabLayout?>(R.id.m_sliding_tabs)
        val menuTabNavigator = v.findViewById<MenuTabNavigator?>(R.id.m_tabs_menu_drawer)
        val appLogo = v.findViewById<ImageView?>(R.id.m_app_logo)

        val appLogoPosition = if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            // Always position app logo to the left when used with buttons.
            AppLogoPosition.LEFT
        } else {
            userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }
        // Factory handed to the controller, which calls it with its page adapter to build tab
        // navigation over the pager.
        val tabNavigationControllerCreator = { adapter: LibraryPageAdapter ->
            LibraryPageScroller(pager, adapter)
            TabNavigationController(
                context,
                slidingTabLayout, menuTabNavigator, appLogo,
                LibraryPageScroller(pager, adapter),
                appLogoPosition, appLogoProvider, navigationMode()
            )
        }
        // The group id comes from the optional argument, with groupIdOrDefault deciding the value
        // when it is absent.
        return LibrarySwiperViewController(
            pager,
            v.findViewById<AppBarLayout>(R.id.appbar),
            localeContext,
            tabs,
            groupIdOrDefault(arguments?.getString(TAB_GROUP_NAME_KEY)),
            userProfile,
            fragmentManager,
            context,
            allAccessEntitlementProductTags,
            productAccessGroupDisplay,
            specialTabsConfiguration,
            tabNavigationControllerCreator,
        )
    }

    /**
     * Re-evaluated on every call, and AUTO when the profile or its config is missing.
     */
    private fun navigationMode() = userProfile?.appConfig?.getNavigationMode() ?: NavigationMode.AUTO

    companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Packs the tab ids and optional group name into the arguments that onCreate and
         * createViewPagerViewController read back.
         */
        fun create(tabs: ArrayList<String>, tabGroupName: String?): LibrarySwiperFragment {
            return LibrarySwiperFragment()
                .apply {
                    arguments = Bundle()
                        .apply {
                            putStringArrayList(TAB_IDS_KEY, tabs)
                            putString(TAB_GROUP_NAME_KEY, tabGroupName)
                        }
                }
        }
    }
}
