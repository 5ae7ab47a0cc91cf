/*
 * Holds one list item, identified only by its string id.
 */
package fi.selbenix.maggio.library.bookshelflist

data class ListAPIItem(
    val id: String
)
