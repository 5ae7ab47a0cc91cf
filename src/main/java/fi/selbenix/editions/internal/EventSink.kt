package fi.selbenix.editions.internal

import androidx.collection.SimpleArrayMap
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.internal.event.EventWriter

internal class EventSink(private val analyticsListener: AnalyticsListener) : EventWriter {

    override fun write(event: Event) {
        // Fetch the event enum from the Event's name. Drop the event if it doesn't map to an ID.
        val eventId = AnalyticsEventId.values().firstOrNull { it.id == event.name } ?: return

        // Convert the Event's attributes to a String-only type.
        val attributes = mutableMapOf<String, String>()
        // A missing attribute map is treated as empty, so the event is still forwarded with no
        // attributes.
        val source = event.attributes ?: SimpleArrayMap()
        for (i in 0 until source.size()) {
            // Null values are dropped rather than stored as text, so their keys are absent from
            // the result.
            source.valueAt(i)?.let {
                attributes[source.keyAt(i)] = it.toString()
            }
        }

        // Create and forward the AnalyticsEvent.
        analyticsListener.onAnalyticsEvent(AnalyticsEvent(eventId, attributes, event.activity))
    }
}
