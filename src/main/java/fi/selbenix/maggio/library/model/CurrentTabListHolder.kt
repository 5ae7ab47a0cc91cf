/*
 * Process-wide holder for tab configuration arrays keyed by string, initially empty.
 */
package fi.selbenix.maggio.library.model

object CurrentTabListHolder {

    @JvmStatic
    var tabsConfiguration: Map<String, Array<TabConfiguration>> = mutableMapOf()
}
