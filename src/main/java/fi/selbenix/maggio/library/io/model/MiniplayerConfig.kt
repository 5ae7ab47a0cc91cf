/*
 * Bundles four optional color groups that style the miniplayer; any of them may be null.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.appconfig.ColorGroup

data class MiniplayerConfig(
    val backgroundColor: ColorGroup?,
    val tintColor: ColorGroup?,
    val progressColor: ColorGroup?,
    val progressBarColor: ColorGroup?,
)
