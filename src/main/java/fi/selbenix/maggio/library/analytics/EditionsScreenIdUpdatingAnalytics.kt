/*
 * Wraps another LibraryEventLogger and forwards every call to it unchanged. The one exception is a
 * "Did navigate to page" event, which first sets a new random ScreenId external attribute. Because
 * the class is also an EventWriter, write sends events through the same onEvent path.
 */
package fi.selbenix.maggio.library.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.editions.internal.event.EventWriter
import org.json.JSONObject
import java.util.UUID

/**
 * LibraryEventLogger that injects 'ScreenId' field to Editions library events based on the "Did navigate to page"
 * events that are passed through here.
 */
internal class EditionsScreenIdUpdatingAnalytics(
    private val logger: LibraryEventLogger
) : LibraryEventLogger, EventWriter {
    override fun onEvent(event: Event) {
        // The new ScreenId is set before the event is forwarded, so it is already in place when
        // the wrapped logger receives this event.
        if (event.name == "Did navigate to page") {
            addExternalAttributes(mutableMapOf("ScreenId" to UUID.randomUUID().toString()))
        }

        logger.onEvent(event)
    }

    /**
     * Routing through onEvent gives events written via EventWriter the same ScreenId handling as
     * logged ones.
     */
    override fun write(event: Event) {
        onEvent(event)
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any>) {
        logger.addExternalAttributes(externalAttributes)
    }

    override fun endSession() {
        logger.endSession()
    }

    override fun onCreate(context: Context) {
        logger.onCreate(context)
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        logger.removeExternalAttribute(externalAttribute)
    }

    override fun resumeSession() {
        logger.resumeSession()
    }

    override fun setGlobalAttributes(globalAttributes: JSONObject) {
        logger.setGlobalAttributes(globalAttributes)
    }

    override fun setSignedIn(signedIn: Boolean) {
        logger.setSignedIn(signedIn)
    }

    override fun startSession() {
        logger.startSession()
    }
}
