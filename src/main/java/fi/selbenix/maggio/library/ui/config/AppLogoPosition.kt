package fi.selbenix.maggio.library.ui.config

/**
 * Where the app logo is placed.
 */
enum class AppLogoPosition {
    /**
     * The logo is to be displayed on the left.
     */
    LEFT,

    /**
     * The logo is to be displayed in the center.
     */
    CENTER,
}
