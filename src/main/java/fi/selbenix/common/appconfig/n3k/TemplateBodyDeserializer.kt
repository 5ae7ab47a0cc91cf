/*
 * Turns a JSON object into a TemplateBody by checking which key it holds and passing that key's
 * value to the Gson context, which deserializes it as the matching payload type.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TemplateBodyDeserializer(): JsonDeserializer<TemplateBody> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): TemplateBody {
        if (context == null) throw JsonParseException("Context required")
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for TemplateBody, got $json")

        // A textStyle key takes precedence over expression, so an object carrying both becomes a
        // TextStyle and its expression is ignored.
        val textStyle = json.get("textStyle")
        if (textStyle != null) {
            return TemplateBody.TextStyle(
                context.deserialize(
                    textStyle,
                    TextStyleTemplate::class.java
                )
            )
        }

        // If neither key is present, the object is rejected instead of being given a default.
        val expression = json.get("expression") ?: throw JsonParseException("Unrecognized TemplateBody type $json")
        return TemplateBody.Expression(context.deserialize(expression, ExpressionTreeNode::class.java))
    }
}
