package fi.selbenix.maggio.library.ui

/**
 * String identifiers for top-bar buttons. Only the bookmark button counts as a toggle, and search
 * plus settings form the defaults.
 */
class TopBarButtonIds {
    companion object {
        fun isToggleButton(buttonId: String): Boolean {
            return buttonId == BOOKMARK
        }

        val DEFAULT_BUTTONS = listOf(SEARCH, SETTINGS)
        const val SEARCH = "Search"
        const val SETTINGS = "Settings"
        const val NOTIFICATIONS = "Notifications"
        const val BOOKMARK = "Bookmark"
        const val DOWNLOADS = "Downloads"
        const val SHARE = "Share"
    }
}
