/*
 * A Gson deserializer that turns article HTML held as a JSON string into raw bytes.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets

// Turns a JSON string value into its UTF-8 bytes; anything else yields null.
class NewsArticleContentHtmlDeserializer : JsonDeserializer<ByteArray?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ByteArray? {
        // Null, numbers, booleans, objects and arrays all return null; for example, "é" becomes
        // the two bytes of its UTF-8 encoding.
        if (json?.isJsonPrimitive == true) {
            val primitive = json as JsonPrimitive
            if (primitive.isString) {
                return primitive.asString.toByteArray(StandardCharsets.UTF_8)
            }
        }
        return null
    }
}
