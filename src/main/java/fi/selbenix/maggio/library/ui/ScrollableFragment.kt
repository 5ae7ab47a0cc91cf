package fi.selbenix.maggio.library.ui

/**
 * A library page that can scroll its content back to the top.
 */
interface ScrollableFragment {
    /**
     * Brings the content back to its top; there is no other target position.
     */
    fun resetScroll()
}
