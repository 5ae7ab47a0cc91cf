/*
 * Selects which screen the local news editor opens on.
 */
package fi.selbenix.maggio.library.localnews

enum class Screen {
    EDITOR,
    EMPTY_IDS_LIST
}
