package fi.selbenix.common.ui.tabbar

/**
 * A tab's content that wants to know when its tab is shown or hidden.
 */
interface TabVisibility {
    /**
     * Called with true when the tab is shown and with false when it is hidden.
     */
    fun onTabVisibilityChanged(isVisible: Boolean)
}
