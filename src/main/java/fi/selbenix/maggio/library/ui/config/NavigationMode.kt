package fi.selbenix.maggio.library.ui.config

/**
 * Navigation mode type
 */
enum class NavigationMode {
    /**
     * Enum order is declaration order; reordering changes ordinal values.
     */
    AUTO,
    TABBED,
    MENU,
    WITH_BUTTONS,
}
