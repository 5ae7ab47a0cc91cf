/*
 * Groups the configs of the bookmarks, downloads and settings tabs; the companion keys name those
 * three tabs.
 */
package fi.selbenix.maggio.library.model

class SpecialTabsConfiguration(
        val bookmarks: SpecialTabConfig,
        val downloads: SpecialTabConfig,
        val settings: SpecialTabConfig
) {
    companion object {
        const val BOOKMARKS = "_bookmarks_"
        const val DOWNLOADS = "_downloads_"
        const val SETTINGS = "_settings_"
    }
}
