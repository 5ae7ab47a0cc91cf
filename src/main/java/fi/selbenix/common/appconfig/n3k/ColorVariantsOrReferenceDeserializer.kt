/*
 * Gson deserializer that turns a JSON object into a ColorVariantsOrReference: a "value" key yields
 * Value, and otherwise a "ref" string array yields Ref.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.arrayWithName
import fi.selbenix.common.getStringValueOrNull
import java.lang.reflect.Type

@Suppress("Detekt.ThrowsCount")
class ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ColorVariantsOrReference {
        // The context is needed so that Gson can parse the nested ColorVariants itself.
        val ctx: JsonDeserializationContext = context
            ?: throw JsonParseException("Context required")
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ColorVariantsOrReference, got $json")
        }
        // The value key is checked first, so when both value and ref are present, ref is ignored.
        val valueJson = json["value"]
        if (valueJson != null) {
            val colorVariants = ctx.deserialize<ColorVariants>(valueJson, ColorVariants::class.java)
            return ColorVariantsOrReference.Value(colorVariants)
        }
        // Without value, ref must be an array whose elements all read as strings; if arrayWithName
        // finds no array, or any element is not a string, a JsonParseException is thrown.
        val refs: List<String> =
            json.arrayWithName("ref")?.map {
                it.getStringValueOrNull()
                    ?: throw JsonParseException("ColorReference values must be strings, was $it")
            } ?: throw JsonParseException("Unrecognized ColorVariantsOrReference value $json")
        return ColorVariantsOrReference.Ref(refs)
    }
}
