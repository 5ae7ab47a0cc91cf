/*
 * Builds one logger by reflection from a class with an accessible no-argument constructor, then
 * runs onCreate with the context and hands it the extra attributes.
 */
@file:JvmName("LibraryEventLoggerCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger
import org.json.JSONObject

/** Init event logger **/
@Throws(InstantiationException::class, IllegalAccessException::class)
fun initializeEventLogger(context: Context, eventLoggerClass: Class<*>,
                          extraGlobalAttributes: JSONObject?): LibraryEventLogger {
    // A class that is not a LibraryEventLogger fails here with ClassCastException.
    val eventLogger = eventLoggerClass.newInstance() as LibraryEventLogger
    eventLogger.onCreate(context)
    eventLogger.setGlobalAttributes(extraGlobalAttributes)
    return eventLogger
}
