/*
 * Turns ViewPager page-change callbacks into screen and section-front analytics. onPageScrolled
 * records the swipe direction from offset changes. onPageScrollStateChanged collects each non-idle
 * scroll state. onPageSelected classifies the gesture from that collected sequence, reports it,
 * then clears the sequence for the next selection.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onDidNavigateToAppTab
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.TabConfigurationProvider

class LibraryViewPagerEventWriter(private val tabConfigurationProvider: TabConfigurationProvider) :
    ViewPager.OnPageChangeListener {
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker? =
        PreviousScreenAnalyticsDataTrackerHolder.tracker

    private var previousOffset = 0f
    private val stateChangeList: MutableList<Int> = ArrayList()
    private var swipeType: Gesture = Gesture.NONE

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // A rising offset counts as LEFT_SWIPE, for example 0.2 to 0.5, and a falling one as
        // RIGHT_SWIPE. A zero offset keeps the last swipeType but still resets previousOffset.
        if (positionOffset > 0) {
            swipeType =
                if (previousOffset < positionOffset) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
        }
        previousOffset = positionOffset
    }

    override fun onPageSelected(position: Int) {
        val configs = tabConfigurationProvider.currentTabConfigurations ?: return
        // Any position at or beyond the configuration count is ignored.
        if (position >= configs.count()) {
            // The position may be outside the current tab configurations
            return
        }

        val tabConfig = configs[position]
        val tabIdentifier: String = tabConfig.identifier
        val tabName = tabConfig.name ?: return
        val analyticsData = tabConfig.analyticsData

        // For example, identifier "news" at position 2 gives "FrontSectionPageSelected@news@2".
        screenTracker.currentScreenChanged(
            SCREEN_NAME_PREFIX + tabIdentifier + "@" + position
        )
        if (previousAnalyticsDataTracker != null) {
            previousAnalyticsDataTracker.userDidNavigateToScreenWithAnalyticsData(analyticsData)
        }

        previousAnalyticsDataTracker?.currentSectionFrontAnalyticsData = analyticsData

        // The sequence decides the gesture. An empty list means a selection with no scroll,
        // reported as NONE. A lone SETTLING means a settle without a drag, reported as TAP.
        // DRAGGING followed by SETTLING uses the recorded swipeType. Any other sequence sends no
        // section-front event, but onDidNavigateToAppTab still fires.
        if (stateChangeList.isEmpty()) {
            onSectionFrontOpen(Gesture.NONE, tabIdentifier, tabName, analyticsData)
        } else if (stateChangeList.size == 1) {
            if (stateChangeList[0] == ViewPager.SCROLL_STATE_SETTLING) {
                onSectionFrontOpen(Gesture.TAP, tabIdentifier, tabName, analyticsData)
            }
        } else if (stateChangeList.size == 2) {
            if (stateChangeList[0] == ViewPager.SCROLL_STATE_DRAGGING &&
                stateChangeList[1] == ViewPager.SCROLL_STATE_SETTLING
            ) {
                onSectionFrontOpen(swipeType, tabIdentifier, tabName, analyticsData)
            }
        }
        onDidNavigateToAppTab(tabIdentifier)
        stateChangeList.clear()
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Idle is left out, so the list holds only DRAGGING and SETTLING states in the order they
        // arrived.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            stateChangeList.add(state)
        }
    }

    companion object {
        private const val SCREEN_NAME_PREFIX = "FrontSectionPageSelected@"
    }
}
