/*
 * Adapts the LibraryEventLogger interface to the LibraryAnalytics object. Every callback except
 * onCreate forwards its arguments unchanged to the matching LibraryAnalytics call. The singleton
 * holds no state of its own, so any required order of session calls is set by LibraryAnalytics.
 */
package fi.selbenix.maggio.library.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.event.LibraryAnalytics
import org.json.JSONObject

object LibraryAnalyticsEventLogger : LibraryEventLogger {

    // Nothing to set up here
    override fun onCreate(context: Context?) {}

    override fun onEvent(event: Event) {
        LibraryAnalytics.write(event)
    }

    override fun setSignedIn(signedIn: Boolean) {
        LibraryAnalytics.setSignedIn(signedIn)
    }

    override fun setGlobalAttributes(jsonObject: JSONObject?) {
        // Global attributes from the interface become LibraryAnalytics' extra global attributes,
        // and a null object is passed on as null.
        LibraryAnalytics.setExtraGlobalAttributes(jsonObject)
    }

    override fun addExternalAttributes(externalAttributes: MutableMap<String, Any>) {
        LibraryAnalytics.addExternalAttributes(externalAttributes)
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        LibraryAnalytics.removeExternalAttribute(externalAttribute)
    }

    override fun startSession() {
        LibraryAnalytics.startSession()
    }

    override fun resumeSession() {
        LibraryAnalytics.resumeSession()
    }

    override fun endSession() {
        LibraryAnalytics.endSession()
    }

}
