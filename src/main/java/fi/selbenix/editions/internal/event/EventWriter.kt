package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

/**
 * Receives the analytics events produced by the reader engine.
 */
interface EventWriter {
    /**
     * Called for each event the engine produces; event is never null.
     */
    fun write(event: Event)
}
