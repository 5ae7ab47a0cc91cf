/*
 * Pairs a section title with the item positioned for it.
 */
package fi.selbenix.maggio.library.n3k

public data class PositionedSectionTitle(val title: TitleItem, val positionedItem: PositionedItem )
