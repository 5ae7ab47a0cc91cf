/*
 * Gson deserializer that turns a JSON object into one of the two ParsedPadding variants. It looks
 * for a "value" object first and reads its "v" amount and "u" unit through the context. Otherwise
 * it hands an "expression" member to whatever ExpressionTreeNode deserialization that context has.
 * It needs a non-null context, so it works only when Gson invokes it.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import java.lang.reflect.Type

class ParsedPaddingDeserializer : JsonDeserializer<ParsedPadding> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ParsedPadding {
        if (json == null) throw JsonParseException("Can't parse null")
        if (context == null) throw JsonParseException("Context required")
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for ParsedPadding, got $json")

        // This is checked before "expression", so an object carrying both keys yields a Value.
        val valueObject = json.objectWithName("value")
        if (valueObject != null) {
            val amount = context.deserialize<Double>(valueObject["v"], Double::class.java)
            val unit = context.deserialize<SizeUnit>(valueObject["u"], SizeUnit::class.java)
            return ParsedPadding.Value(amount, unit)
        }

        // Fetched with a plain get, so any JSON shape under this key goes on to the expression
        // deserializer.
        val expression = json.get("expression")
        if (expression != null) {
            val expressionNode = context.deserialize<ExpressionTreeNode>(expression, ExpressionTreeNode::class.java)
            return ParsedPadding.Expression(expressionNode)
        }

        // Reached when neither key is present, for example with an empty object {}.
        throw JsonParseException("Unrecognized ParsedPadding type $json")
    }
}
