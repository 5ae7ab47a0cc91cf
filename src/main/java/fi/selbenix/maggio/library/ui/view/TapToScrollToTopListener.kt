package fi.selbenix.maggio.library.ui.view

/**
 * Told when the user taps the current tab's title to scroll its page to the top.
 */
interface TapToScrollToTopListener {
    /**
     * Called when the title tapped is that of the tab already shown.
     */
    fun onTapToScrollToTop()
}
