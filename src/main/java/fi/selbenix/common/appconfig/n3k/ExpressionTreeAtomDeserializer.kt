/*
 * Chooses the concrete ExpressionTreeAtom variant for a JSON object by looking for a marker key,
 * then hands the parsing of that variant's class to the Gson context. Null input, a missing
 * context, non-object input and objects with no known key all raise JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ExpressionTreeAtomDeserializer : JsonDeserializer<ExpressionTreeAtom> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeAtom {
        if (json == null) {
            throw JsonParseException("Can't parse null")
        }

        if (context == null) {
            throw JsonParseException("Context required")
        }

        // A JSON array, primitive or JsonNull falls into the else branch.
        val jsonObject = when {
            json.isJsonObject -> json.asJsonObject
            else -> {
                throw JsonParseException("Expected a JSON object")
            }
        }

        when {
            // Keys are tested in this order and the first match wins, so an object holding both
            // "number" and "string" becomes a Number.
            jsonObject.has("number") -> {
                return context.deserialize(json, ExpressionTreeAtom.Number::class.java)
            }
            // A number-and-unit atom is deserialized from the nested "n_u" value, not the wrapper object
            jsonObject.has("n_u") -> {
                return context.deserialize(jsonObject.get("n_u"), ExpressionTreeAtom.NumberAndUnit::class.java)
            }
            jsonObject.has("string") -> {
                return context.deserialize(json, ExpressionTreeAtom.String::class.java)
            }
            jsonObject.has("ref") -> {
                return context.deserialize(json, ExpressionTreeAtom.Reference::class.java)
            }
            else -> {
                throw JsonParseException("Unsupported ExpressionTreeAtom format")
            }
        }
    }
}
