/*
 * Looks up drawables for top bar buttons in the asset pack that AssetPackHolder currently holds.
 * Known button ids map to assets named in the top bar configuration. When there is no
 * configuration, the id is unknown, or that lookup yields null, the asset named exactly like the
 * id is tried instead. All lookups return null when no asset pack is held.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * Resolves button images from the top bar configuration, falling back to the asset named after the button id.
 */
class TabBarButtonImagesProvider(private val topBarConfig: TopBarConfig?) {

    /**
     * "Downloads" has an optional config. Without it, the lookup falls through to the asset named
     * "Downloads".
     */
    fun drawableForButtonId(id: String): Drawable? {
        val buttonDrawable = topBarConfig?.let {
            when (id) {
                "Notifications" -> AssetPackHolder.assetPack?.getDrawable(it.notificationsConfig.asset)
                "Settings" -> AssetPackHolder.assetPack?.getDrawable(it.settingsConfig.asset)
                "Share" -> AssetPackHolder.assetPack?.getDrawable(it.shareArticleConfig.asset)
                "Search" -> AssetPackHolder.assetPack?.getDrawable(it.searchConfig.asset)
                "Downloads" -> it.downloadsConfig?.let { config ->
                    AssetPackHolder.assetPack?.getDrawable(config.asset)
                }
                else -> null
            }
        }
        return buttonDrawable ?: AssetPackHolder.assetPack?.getDrawable(id)
    }

    /**
     * Only "Bookmark" has configured on and off assets. Other ids and failed bookmark lookups use
     * the asset named after the id, so isOn has no effect on them.
     */
    fun drawableForToggleButtonId(id: String, isOn: Boolean): Drawable? {
        if (id == "Bookmark") {
            topBarConfig?.let {
                val buttonDrawable = if (isOn) {
                    AssetPackHolder.assetPack?.getDrawable(topBarConfig.bookmarkConfig.selected.asset)
                } else {
                    AssetPackHolder.assetPack?.getDrawable(topBarConfig.bookmarkConfig.unselected.asset)
                }

                if (buttonDrawable != null) {
                    return buttonDrawable
                }
            }
        }
        return AssetPackHolder.assetPack?.getDrawable(id)
    }
}
