/*
 * Bundles the top bar's settings: two color groups, a logo asset name, and search, button and
 * bookmark toggle configs. The companion supplies a fallback in which every color slot uses the
 * same white and black ColorGroup.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

data class TopBarConfig(
    val backButtonColor: ColorGroup,
    val backgroundColor: ColorGroup,
    val logoAsset: String,
    val searchConfig: SearchConfig,
    val settingsConfig: ButtonConfig,
    val notificationsConfig: ButtonConfig,
    val shareArticleConfig: ButtonConfig,
    val bookmarkConfig: ToggleButtonConfig,
    val downloadsConfig: ButtonConfig?,
    val audioPlayerConfig: ButtonConfig?
) {
    companion object {
        /**
         * Built once when the companion initializes, so all callers share one instance. Downloads
         * and the audio player are left null; they are the only nullable entries.
         */
        val defaultConfig: TopBarConfig = run {
            // 0xFFFFFFFF exceeds Int range, so it is a Long literal, and toInt keeps its low 32
            // bits: white becomes -1 and black becomes -16777216.
            val white = 0xFFFFFFFF.toInt()
            val black = 0xFF000000.toInt()
            TopBarConfig(
                backButtonColor = ColorGroup(white, black),
                backgroundColor = ColorGroup(white, black),
                logoAsset = "Logo",
                searchConfig = SearchConfig("Search", "", ColorGroup(white, black)),
                settingsConfig = ButtonConfig("Settings", ColorGroup(white, black)),
                notificationsConfig = ButtonConfig("Notifications", ColorGroup(white, black)),
                shareArticleConfig = ButtonConfig("Share", ColorGroup(white, black)),
                bookmarkConfig = ToggleButtonConfig(
                    ButtonConfig("bookmark_full", ColorGroup(white, black)),
                    ButtonConfig("bookmark_empty", ColorGroup(white, black))
                ),
                downloadsConfig = null,
                audioPlayerConfig = null
            )
        }
    }
}
