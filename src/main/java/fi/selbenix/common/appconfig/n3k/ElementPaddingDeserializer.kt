/*
 * Gson deserializer that turns a JSON object into an ElementPadding by checking which wrapper key
 * it carries. The keys are tried in the order single, directional, all, so the first one found
 * wins and any later keys are ignored. Each side value goes back through the context to be parsed
 * as a ParsedPadding, and an object with none of the keys fails.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import fi.selbenix.common.tryObjectWithName
import java.lang.reflect.Type

class ElementPaddingDeserializer : JsonDeserializer<ElementPadding> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ElementPadding {
        json ?: throw JsonParseException("Can't parse null")
        context ?: throw JsonParseException("Context required")

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ElementPadding, got $json")
        }

        // Uses whatever deserializer the Gson context has registered for ParsedPadding, so each
        // padding value follows that type's own parsing rules.
        fun parse(json: JsonElement?): ParsedPadding = context.deserialize(json, ParsedPadding::class.java)

        val singleObject = json.objectWithName("single")
        if (singleObject != null) {
            return ElementPadding.Single(parse(singleObject))
        }

        val directionalObject = json.objectWithName("directional")
        if (directionalObject != null) {
            // The v key feeds vertical and the h key feeds horizontal, which is the order the
            // Directional constructor takes them in.
            val vertical = directionalObject.tryObjectWithName("v")
            val horizontal = directionalObject.tryObjectWithName("h")
            return ElementPadding.Directional(parse(vertical), parse(horizontal))
        }

        val allObject = json.objectWithName("all")
        if (allObject != null) {
            // The keys t, r, b and l map to top, right, bottom and left, which is the order the
            // AllSides constructor takes them in.
            val top = parse(allObject.tryObjectWithName("t"))
            val right = parse(allObject.tryObjectWithName("r"))
            val bottom = parse(allObject.tryObjectWithName("b"))
            val left = parse(allObject.tryObjectWithName("l"))
            return ElementPadding.AllSides(top, right, bottom, left)
        }

        throw JsonParseException("Unrecognized ElementPadding type $json")
    }
}
