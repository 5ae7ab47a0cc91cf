/*
 * Turns one JSON string into a FlowAlignment for Gson; "center" is its one accepted name. Null,
 * objects, arrays and any other string fail with JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads a flow alignment from its JSON name: "center".
 */
class FlowAlignmentDeserializer : JsonDeserializer<FlowAlignment> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): FlowAlignment {
        json ?: throw JsonParseException("Can't parse null")

        if (!json.isJsonPrimitive) {
            throw JsonParseException("FlowAlignment must be a primitive")
        }

        // Matching is exact and case-sensitive, so "Center", or a number read as text, fails here.
        return when (val primitive = json.asJsonPrimitive.asString) {
            "center" -> FlowAlignment.CENTER
            else -> throw JsonParseException("Unrecognized FlowAlignment string '$primitive'")
        }
    }
}
