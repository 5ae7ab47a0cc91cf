/*
 * Stand-in for fi.selbenix.booklibraryui.Tab, from the maker's book library UI, a library not in
 * this tree: the tabs the book library can show (only the one the app names).
 */
package fi.selbenix.booklibraryui

enum class Tab {
    FEATURED
}
