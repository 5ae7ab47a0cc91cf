/*
 * Turns a JSON object into a TextStyle with Gson, handing the nested style value or expression to
 * the deserializers that the surrounding context has registered.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TextStyleDeserializer : JsonDeserializer<TextStyle> {
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): TextStyle {
        // Nested values are deserialized through this context, so a missing context is rejected
        // before any parsing.
        val context = context ?: throw JsonParseException("Context required")

        if (element !is JsonObject) {
            throw JsonParseException("Expected a JSON object for TextStyle, got $element")
        }

        // The variant is chosen by whether a "value" or an "expr" property is present.
        element.let {
            // "value" is checked before "expr", so an object that carries both becomes a Value and
            // its expression is ignored.
            it.get("value")?.let { valueElement ->
                val textStyleValue: TextStyleValue = context.deserialize(valueElement, TextStyleValue::class.java)
                return TextStyle.Value(textStyleValue)
            }
            it.get("expr")?.let { exprElement ->
                val expr: ExpressionTreeNode = context.deserialize(exprElement, ExpressionTreeNode::class.java)
                return TextStyle.Expression(expr)
            }

            // Reached when neither property is present, for example for an empty object {}.
            throw JsonParseException("Unrecognized TextStyle value $element")
        }
    }
}
