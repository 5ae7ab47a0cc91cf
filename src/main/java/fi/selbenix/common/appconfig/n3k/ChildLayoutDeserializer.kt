/*
 * Turns one JSON string into a ChildLayout for Gson, accepting only the two names, matched exactly
 * and case-sensitively. Null, objects, arrays and any other string, such as "LinearVertical", fail
 * with JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads a child layout from its JSON name: "linearVertical" or "flowHorizontal".
 */
class ChildLayoutDeserializer : JsonDeserializer<ChildLayout> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ChildLayout {
        json ?: throw JsonParseException("Can't parse null")

        if (!json.isJsonPrimitive) {
            throw JsonParseException("ChildLayout must be a primitive")
        }

        // asString also reads numbers and booleans, e.g. true becomes "true", which then fails as
        // unrecognized.
        return when (val primitive = json.asJsonPrimitive.asString) {
            "linearVertical" -> ChildLayout.LINEAR_VERTICAL
            "flowHorizontal" -> ChildLayout.FLOW_HORIZONTAL
            else -> throw JsonParseException("Unrecognized ChildLayout string '$primitive'")
        }
    }
}
