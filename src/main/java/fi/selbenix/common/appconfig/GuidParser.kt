/*
 * Converts Guid values to and from JSON strings for Gson. Strings that Guid.newGuid rejects are
 * refused.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.Guid
import java.lang.reflect.Type

class GuidParser : JsonDeserializer<Guid>, JsonSerializer<Guid> {

    @Throws(Exception::class)
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): Guid {
        val value = element?.asString ?: throw Exception("could not get guid string")
        // A null from Guid.newGuid becomes an exception, so a malformed GUID fails the whole parse
        // instead of leaving the field null.
        return Guid.newGuid(value) ?: throw Exception("guid not valid")
    }

    /**
     * Returns null for a null guid. Otherwise it returns the Guid's toString text as a JSON
     * string.
     */
    override fun serialize(guid: Guid?, type: Type?, context: JsonSerializationContext?): JsonElement? {
        return guid?.let {
            JsonPrimitive(it.toString())
        }
    }
}
