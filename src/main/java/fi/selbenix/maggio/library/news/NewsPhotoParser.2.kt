package fi.selbenix.maggio.library.news

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun parseString(key: String, dict: JsonObject): String? = parseString(dict.get(key))

/**
 * Yields null unless the element is a JSON string; numbers and booleans are never converted.
 */
internal fun parseString(element: JsonElement?): String? {
    if (element == null) return null
    if (!element.isJsonPrimitive) return null
    val primitive = element.asJsonPrimitive
    if (!primitive.isString) return null
    return primitive.asString
}
