package fi.selbenix.common.ui.tabbar

/**
 * Whether the library screen that holds the tabs is the one shown; while it is not, the tabs leave
 * back presses to others. Visible until told otherwise.
 */
object LibraryVisibilityTracker {
    /**
     * Volatile so that a change made on one thread is seen by readers on any other.
     */
    @Volatile
    private var libraryVisible = true

    @JvmStatic
    fun setLibraryVisible(visible: Boolean) {
        libraryVisible = visible
    }

    @JvmStatic
    fun isLibraryVisible(): Boolean = libraryVisible
}
