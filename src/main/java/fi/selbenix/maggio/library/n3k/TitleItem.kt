/*
 * Pairs a title's information with the item used to display it.
 */
package fi.selbenix.maggio.library.n3k

data class TitleItem(val titleInfo: TitleInfo, val displayItem: DisplayItem)
