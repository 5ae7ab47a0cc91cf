/*
 * Stand-in for fi.selbenix.booklibraryui.ResourceIds, from the maker's book library UI, a library
 * not in this tree: the miniplayer's layout and its root view id.
 */
package fi.selbenix.booklibraryui

object ResourceIds {
    val miniplayerId: Int = R.id.booklibraryui_miniplayer
    val miniplayerLayout: Int = R.layout.booklibraryui_miniplayer
}
