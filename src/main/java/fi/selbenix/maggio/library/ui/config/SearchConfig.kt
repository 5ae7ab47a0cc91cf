/*
 * Holds an asset name, a search URL template and their color group.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

data class SearchConfig(
    val asset: String,
    val searchBaseUrlTemplate: String,
    val searchColorGroup: ColorGroup
)
