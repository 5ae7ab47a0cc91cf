/*
 * Pairs an optional background color with positioned items grouped as nested lists.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup

data class LayoutOutput(
	val backgroundColor: ColorGroup?,
	val positionedItems: List<List<ListPositionedItem>>
)
