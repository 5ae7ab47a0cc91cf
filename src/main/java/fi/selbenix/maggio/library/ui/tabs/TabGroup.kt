/*
 * Names three tab groups: left, center and right.
 */
package fi.selbenix.maggio.library.ui.tabs

enum class TabGroup {
    TAB_GROUP_LEFT,
    TAB_GROUP_CENTER,
    TAB_GROUP_RIGHT,
}
