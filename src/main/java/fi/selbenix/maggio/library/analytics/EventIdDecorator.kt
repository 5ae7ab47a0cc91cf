/*
 * Stamps an event with a fresh random UUID string under "EventId".
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import java.util.UUID

object EventIdDecorator {
    fun decorateEvent(event: Event) {
        event.setAttribute("EventId", UUID.randomUUID().toString())
    }
}
