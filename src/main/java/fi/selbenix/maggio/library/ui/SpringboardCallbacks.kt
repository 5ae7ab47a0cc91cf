/*
 * Implemented by the host activity; SpringboardFragment reports tab and editorial-pick selections
 * through it.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.editorialpicks.EditorialPick

interface SpringboardCallbacks {
    fun onSpringboardIssueSelected(uuid: String)

    fun onSpringboardEditorialPickSelected(editorialPick: EditorialPick)
}
