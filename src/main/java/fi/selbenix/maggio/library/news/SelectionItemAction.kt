/*
 * Lists four possible outcomes of handling a selected item.
 */
package fi.selbenix.maggio.library.news

enum class SelectionItemAction{
    PRESENTED, INTERACTION_HANDLED, NOT_HANDLED, NAVIGATION_HANDLED

}
