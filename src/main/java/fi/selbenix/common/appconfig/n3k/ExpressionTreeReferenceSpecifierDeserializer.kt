/*
 * Builds the matching ExpressionTreeReferenceSpecifier variant from a JSON object keyed by "name",
 * "index" or "call". Each key holds a positional array: element 0 is the payload, element 1 is the
 * optional flag, and element 2, if present, is a nested specifier. The nested specifier goes back
 * through the Gson context, so with this class registered it re-enters deserialize and forms a
 * chain of specifiers.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ExpressionTreeReferenceSpecifierDeserializer : JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    /**
     * Returns null when the array has no element at index, so a two-element array gives a
     * specifier with no nested specifier.
     */
    private fun deserializeOptionalSpecifier(context: JsonDeserializationContext, index: Int, jsonArray: JsonArray): ExpressionTreeReferenceSpecifier? {
        return if (jsonArray.size() > index) {
            context.deserialize(jsonArray[index], ExpressionTreeReferenceSpecifier::class.java)
        } else {
            null
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeReferenceSpecifier {
        if (json == null) {
            throw JsonParseException("Can't parse null")
        }

        if (context == null) {
            throw JsonParseException("Context required")
        }

        if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        }

        val jsonObject = json.asJsonObject
        // Keys are tested in the order name, index, call, so an object holding several of them is
        // read by the first match only.
        if (jsonObject.has("name")) {
            val subJsonElement = jsonObject["name"]
            if (!subJsonElement.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }
            val subJsonArray = subJsonElement.asJsonArray
            // An array with fewer than two elements fails at the element access here rather than
            // with one of the JsonParseException messages above.
            return ExpressionTreeReferenceSpecifier.Name(
                name = subJsonArray[0].asString,
                optional = subJsonArray[1].asBoolean,
                specifier = deserializeOptionalSpecifier(context, 2, subJsonArray)
            )
        } else if (jsonObject.has("index")) {
            val subJsonElement = jsonObject.get("index")
            if (!subJsonElement.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }
            val subJsonArray = subJsonElement.asJsonArray
            return ExpressionTreeReferenceSpecifier.Index(
                value = context.deserialize(subJsonArray[0], ExpressionTreeNode::class.java),
                optional = subJsonArray[1].asBoolean,
                specifier = deserializeOptionalSpecifier(context, 2, subJsonArray)
            )
        } else if (jsonObject.has("call")) {
            val subJsonElement = jsonObject.get("call")
            if (!subJsonElement.isJsonArray) {
                throw JsonParseException("Expected a JSON array")
            }
            val subJsonArray = subJsonElement.asJsonArray
            // Element 0 must be a JSON array of nodes; it is copied into an ArrayList for the Call
            // variant.
            val parameters = context.deserialize<Array<ExpressionTreeNode>>(subJsonArray[0], Array<ExpressionTreeNode>::class.java)
            return ExpressionTreeReferenceSpecifier.Call(
                parameters = ArrayList(parameters.toList()),
                optional = subJsonArray[1].asBoolean,
                specifier = deserializeOptionalSpecifier(context, 2, subJsonArray)
            )
        } else {
            // An object with none of the three keys, including an empty object, ends here.
            throw JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type")
        }
    }
}
