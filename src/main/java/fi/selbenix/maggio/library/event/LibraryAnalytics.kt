/*
 * Fans analytics calls out to a list of loggers that configure sets once, after first passing
 * events or session changes to the coordinators given there. Each public call goes through
 * mapFunctionToLoggers, which logs a warning instead of failing when configure has not run.
 * configure must come before the other calls, and a second call is refused so the first setup
 * stays. Session start and resume notify the session id coordinator before any logger, and write
 * decorates the event before delivering it.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.editions.internal.event.EventWriter
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import org.json.JSONObject

/**
 * Maintains writers responsible for sending analytics to various backend services.
 */
object LibraryAnalytics : EventWriter {

    /**
     * Preferences key under which the extra global attributes are stored as JSON text;
     * LibraryEventLoggersCreator reads it back when building loggers.
     */
    const val EXTRA_GLOBAL_ATTRIBUTES = "global_attributes"

    /**
     * Stays null until configure runs, and this field alone decides whether the object counts as
     * configured.
     */
    private var eventLoggers: List<LibraryEventLogger>? = null

    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null

    private var eventIdDecorator: EventIdDecorator? = null

    private var screenIdCoordinator: ScreenIdCoordinator? = null

    // Applies the function to every configured logger, or warns if none are configured.
    private fun mapFunctionToLoggers(function: (LibraryEventLogger) -> Unit) {
        // The elvis branch runs only when the list is null, so an empty list does nothing and logs
        // no warning.
        eventLoggers?.map(function) ?: Log.warn("No event loggers have been set!")
    }

    /**
     * Allow using this class to write events.
     */
    fun configure(loggers: List<LibraryEventLogger>, analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
                  eventIdDecorator: EventIdDecorator, screenIdCoordinator: ScreenIdCoordinator) {
        // Keeps the first loggers and coordinators; a repeated call only logs an error and changes
        // nothing.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
            return
        }

        // Configure coordinators.
        this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        this.eventIdDecorator = eventIdDecorator
        this.screenIdCoordinator = screenIdCoordinator

        // Configure the event loggers.
        eventLoggers = loggers
    }

    fun resumeSession() {
        // The coordinator is told before the loggers are, so the session id change comes first.
        analyticsSessionIdCoordinator?.onResumeSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { logger -> logger.resumeSession() }
    }

    fun startSession() {
        analyticsSessionIdCoordinator?.onStartSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { logger -> logger.startSession() }
    }

    override fun write(event: Event) {
        // Decoration runs before delivery, and the same event object then goes to each logger in
        // list order.
        eventIdDecorator?.decorateEvent(event) ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { logger -> logger.onEvent(event) }
    }

    fun addExternalAttributes(attributes: Map<String, Any?>) {
        mapFunctionToLoggers { logger -> logger.addExternalAttributes(attributes) }
    }

    fun endSession() {
        mapFunctionToLoggers { logger -> logger.endSession() }
    }

    /**
     * True once configure has stored a logger list, even an empty one.
     */
    fun isEventLoggingConfigured() = eventLoggers != null

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers { logger -> logger.removeExternalAttribute(externalAttribute) }
    }

    fun setExtraGlobalAttributes(extraGlobalAttributes: JSONObject?) {
        mapFunctionToLoggers { logger -> logger.setGlobalAttributes(extraGlobalAttributes) }
    }

    fun setSignedIn(isSignedIn: Boolean) {
        mapFunctionToLoggers { logger -> logger.setSignedIn(isSignedIn) }
    }
}
