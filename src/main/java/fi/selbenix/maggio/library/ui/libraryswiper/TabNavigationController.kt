/*
 * Chooses a tab navigator, either a sliding tab layout or a drawer-style menu navigator, and
 * connects it to a ViewPager using a theme built from the UI configuration. The constructor places
 * the app logo at once. With a sliding tab layout it calls adjustAppLogo; otherwise it gives the
 * menu navigator its logo drawable. setup builds the theme and passes it, the title provider, the
 * pager and the page listener to whichever navigator is present. It also sends tap-to-top taps to
 * the page scroller. A non-null slidingTabLayout takes priority over menuTabNavigator, and if both
 * are null, setup and setViewPager do nothing.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.tabs.TabNavigator
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class TabNavigationController(
    private val context: Context,
    private val slidingTabLayout: SlidingTabLayout?,
    private val menuTabNavigator: MenuTabNavigator?,
    private val appLogoView: ImageView?,
    private val libraryPageScroller: LibraryPageScroller?,
    private val appLogoPosition: AppLogoPosition,
    private val appLogoProvider: AppLogoProvider,
    private val navigationMode: NavigationMode
) {
    init {
        configureUI()
    }

    /**
     * On the sliding layout path, adjustAppLogo handles the logo view. On the menu path, a logo is
     * set only when the provider has one for the menu navigator, and it is marked for colorizing
     * only when it equals the provider's main logo drawable.
     */
    private fun configureUI() {
        if (slidingTabLayout != null) {
            adjustAppLogo(
                context,
                appLogoView,
                appLogoProvider,
                navigationMode,
                appLogoPosition,
                libraryPageScroller
            )
        } else {
            val formerAppLogoDrawable = appLogoProvider.appLogoDrawableForMenuTabNavigator
            if (formerAppLogoDrawable != null) {
                menuTabNavigator?.setAppLogo(
                    formerAppLogoDrawable,
                    formerAppLogoDrawable == appLogoProvider.appLogoDrawable
                )
            }
        }
    }

    /**
     * Both branches share colors, indicator height and title styles and differ only in padding.
     * WITH_BUTTONS uses a fixed 14 for top and bottom and ignores withoutBottomPadding. Any other
     * mode reads both paddings from the app UI configuration, and withoutBottomPadding forces the
     * bottom to 0 (a configured 8 becomes 0).
     */
    private fun getNavigatorTheme(
        configuration: UiConfiguration,
        withoutBottomPadding: Boolean
    ): TabNavigatorTheme {
        val colorsConfig = configuration.colorsConfiguration

        return if (navigationMode == NavigationMode.WITH_BUTTONS) {
            TabNavigatorTheme(
                colorsConfig.colorTabBarBackground.colorForCurrentTheme(context),
                colorsConfig.colorTabBarIndicator.colorForCurrentTheme(context),
                configuration.tabBarSelectedIndicatorHeight,
                configuration.colorsConfiguration.selectionViewBackgroundColor.colorForCurrentTheme(
                    context
                ),
                configuration.appUiConfiguration.tabBarSelectedItemTitleStyle,
                configuration.appUiConfiguration.tabBarUnselectedItemTitleStyle,
                tabBarViewTopPadding = 14,
                tabBarViewBottomPadding = 14
            )
        } else {
            TabNavigatorTheme(
                colorsConfig.colorTabBarBackground.colorForCurrentTheme(context),
                colorsConfig.colorTabBarIndicator.colorForCurrentTheme(context),
                configuration.tabBarSelectedIndicatorHeight,
                configuration.colorsConfiguration.selectionViewBackgroundColor.colorForCurrentTheme(
                    context
                ),
                configuration.appUiConfiguration.tabBarSelectedItemTitleStyle,
                configuration.appUiConfiguration.tabBarUnselectedItemTitleStyle,
                tabBarViewTopPadding = configuration.appUiConfiguration.tabBarViewTopPaddingDP,
                tabBarViewBottomPadding = if (withoutBottomPadding) 0 else configuration.appUiConfiguration.tabBarViewBottomPaddingDP
            )
        }
    }

    /**
     * The theme is applied first, so the navigator's views are styled before the title provider
     * shows the starting title. Titles are set before the pager, so on a first setup the menu
     * navigator has no pager yet and starts at title index 0. The page listener comes after the
     * pager because the menu navigator adds it to the stored pager.
     */
    fun setup(
        titleProvider: TabTitleProvider,
        viewPager: ViewPager,
        onPageChangeListener: ViewPager.OnPageChangeListener,
        uiConfig: UiConfiguration,
        withoutBottomPadding: Boolean
    ) {
        val theme = getNavigatorTheme(uiConfig, withoutBottomPadding)
        getNavigator()?.setTheme(theme)
        getNavigator()?.setTabTitleProvider(titleProvider)
        getNavigator()?.setViewPager(viewPager)
        getNavigator()?.setOnPageChangeListener(onPageChangeListener)
        // A new listener object is passed on each setup. Taps scroll the current library page to
        // the top only if a scroller was given.
        getNavigator()?.setTapToScrollToTopListener(object :
            TapToScrollToTopListener {
            override fun onTapToScrollToTop() {
                libraryPageScroller?.scrollCurrentPageToTop()
            }
        })
    }

    /**
     * The menu navigator is used only when no sliding tab layout was given.
     */
    private fun getNavigator(): TabNavigator? {
        return slidingTabLayout ?: menuTabNavigator
    }

    /**
     * Swaps the pager without rebuilding the theme or titles.
     */
    fun setViewPager(viewPager: ViewPager) {
        getNavigator()?.setViewPager(viewPager)
    }
}
