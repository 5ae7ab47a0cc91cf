package fi.selbenix.editions

/**
 * Receives the analytics events produced by the editions component.
 */
interface AnalyticsListener {
    /**
     * Called for every event; event is never null, as its type is non-nullable.
     */
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
