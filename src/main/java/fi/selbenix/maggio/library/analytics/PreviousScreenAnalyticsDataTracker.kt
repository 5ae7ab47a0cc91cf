package fi.selbenix.maggio.library.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Keeps track of the previous visible screen's analytics data and adds it as an global event attribute.
 */
class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    private var currentAnalyticsData: String? = null
    private var previousAnalyticsData: String? = null
    var currentSectionFrontAnalyticsData: String? = null

    fun userDidNavigateToScreenWithAnalyticsData(currentAnalyticsData: String?) {
        // A repeat of the current screen returns early, so the previous screen is not overwritten
        // by the current one. Two null values are still treated as a navigation.
        if (this.currentAnalyticsData != null && this.currentAnalyticsData == currentAnalyticsData) {
            // don't update if we get the same event multiple times
            return
        }
        this.previousAnalyticsData = this.currentAnalyticsData
        this.currentAnalyticsData = currentAnalyticsData

        val previous = this.previousAnalyticsData
        // Previous data is parsed as JSON into a map so it is sent as a nested object, not a
        // string. Text that is not a JSON object gives a null value instead of throwing.
        if (previous != null) {
            val mapper = ObjectMapper()
            val previousAnalyticsObjectAsMap = try {
                mapper.readValue(previous, HashMap::class.java)
            } catch (e: Exception) {
                null
            }
            val attr = mapOf(PREVIOUS_ANALYTICS_DATA_KEY to previousAnalyticsObjectAsMap)
            analytics.addExternalAttributes(attr)
        } else {
            // Removes the attribute when there is no previous screen, so data from an older screen
            // is not left on later events.
            analytics.removeExternalAttribute(PREVIOUS_ANALYTICS_DATA_KEY)
        }
    }

    companion object {
        private const val PREVIOUS_ANALYTICS_DATA_KEY = "previous_analytics_data"
    }
}
