package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.UUID

/**
 * Sets a new 'SessionId' analytics attribute whenever a session starts or resumes.
 */
class AnalyticsSessionIdCoordinator {
    private fun updateAnalyticsSessionId() {
        LibraryAnalytics.addExternalAttributes(mapOf(
            "SessionId" to UUID.randomUUID().toString()
        ))
    }

    /**
     * Resuming also gets a fresh SessionId, so a resumed session is never reported under the
     * earlier id.
     */
    fun onResumeSession() {
        updateAnalyticsSessionId()
    }

    fun onStartSession() {
        updateAnalyticsSessionId()
    }
}
