package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * Provides the app logo drawables from the asset pack (the tab bar logo falls back to the app bar logo)
 */
class AppLogoProvider(topBarConfig: TopBarConfig? = null) {
    var appLogoDrawable: Drawable? = null
        private set

    var appLogoDrawableForMenuTabNavigator: Drawable? = null
        private set

    var appLogoDrawableForTopBarWithButtons: Drawable? = null
        private set

    init {
        // With no asset pack loaded, all three logos stay null.
        AssetPackHolder.assetPack?.let { assetPack ->
            appLogoDrawable = assetPack.getDrawable("AppLogo-48h.png")
            // Falls back to the app bar logo when the pack has no tab bar logo.
            appLogoDrawableForMenuTabNavigator = assetPack.getDrawable("TabBarAppLogo.png")
                ?: appLogoDrawable

            // Without a top bar config this logo stays null; it has no fallback.
            topBarConfig?.let {
                appLogoDrawableForTopBarWithButtons = assetPack.getDrawable(it.logoAsset)
            }
        }
    }
}
