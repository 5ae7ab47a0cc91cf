/*
 * Pairs an asset name with the color group used for a button.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

data class ButtonConfig(
    val asset: String,
    val colorGroup: ColorGroup,
)
