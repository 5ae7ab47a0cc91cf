/*
 * Gives a toggle button separate asset and color settings for its selected and unselected states.
 */
package fi.selbenix.maggio.library.ui.config

data class ToggleButtonConfig(
    val selected: ButtonConfig,
    val unselected: ButtonConfig
)
