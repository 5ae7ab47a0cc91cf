/*
 * Maps tab identifier strings to library tabs, giving null for any identifier it does not
 * recognise.
 */
package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.Tab

data class BooksConfig(
    val appIdentifier: String
)

fun tabFromIdentifier(tabIdentifier: String): Tab? {
    return when (tabIdentifier) {
        "front_page" -> Tab.FEATURED
        else -> null
    }
}
