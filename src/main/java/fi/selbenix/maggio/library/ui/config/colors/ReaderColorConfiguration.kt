/*
 * Holds the reader's one color setting, the tint for the active spread.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class ReaderColorConfiguration(
    val activeSpreadTintColor: ColorGroup,
)
