/*
 * Reads URL values from JSON strings for Gson. A missing or malformed value gives null instead of
 * failing the parse.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type
import java.net.URL

class UrlParser : JsonDeserializer<URL> {

    @Throws(Exception::class)
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): URL? {
        val urlString = element?.asString ?: return null
        // The URL constructor throws on malformed input. The error is logged and the field becomes
        // null.
        return try {
            URL(urlString)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
