package fi.selbenix.maggio.library.ui

import java.util.UUID

/**
 * Switches to a tab by identifier, optionally with a UUID and a callback once shown.
 */
internal interface SwiperScroller {
    fun showTabFor(identifier: String)
    fun showTabFor(identifier: String, uuid: UUID, onShown: () -> Unit)
}
