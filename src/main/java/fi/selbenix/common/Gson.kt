/*
 * Gson helpers that return a named member only when it has the expected JSON type. The nullable
 * helpers give null when the member is absent or has the wrong type. tryObjectWithName throws
 * JsonParseException instead.
 */
package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

/**
 * Numbers and booleans give null, not their text.
 */
fun JsonPrimitive.getStringValueOrNull(): String? = if (isString) asString else null

fun JsonObject.tryObjectWithName(name: String): JsonObject {
    if (!has(name)) {
        throw JsonParseException("Expected to find array with name $name in $this")
    }
    // A member that is present but is not an object, including JSON null, also throws.
    return get(name) as? JsonObject ?: throw JsonParseException("Expected value with name $name in $this to be an object")
}

fun JsonElement.getStringValueOrNull(): String? {
    return (this as? JsonPrimitive)?.getStringValueOrNull()
}

private inline fun <reified T> JsonObject.valueWithName(name: String): T? {
    return get(name) as? T
}

fun JsonObject.arrayWithName(name: String): JsonArray? = get(name) as? JsonArray

fun JsonObject.objectWithName(name: String): JsonObject? = get(name) as? JsonObject
