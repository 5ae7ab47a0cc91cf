/*
 * Gson deserializer for ColorGroup. It accepts either a single hex string, which is used for both
 * themes, or an object with "dark" and "light" hex strings. JSON null and non-string primitives
 * throw JsonParseException.
 */
package fi.selbenix.common.appconfig

import android.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ColorGroupDeserializer : JsonDeserializer<ColorGroup> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ColorGroup {
        if (json == null) {
            throw JsonParseException("Null json")
        }
        if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
            // Single color string given
            val colorString = json.asString
            // Color.parseColor throws on malformed hex. Strings of unsupported length are turned
            // into black by getColorString first, so "12345" becomes opaque black.
            val colorInt = Color.parseColor(getColorString(colorString))
            return ColorGroup(colorInt, Color.parseColor(getColorString(colorString)))
        } else if (json.isJsonPrimitive) {
            throw JsonParseException("Color format not supported json")
        } else {
            // Arrays fail in asJsonObject. A missing "dark" or "light" key fails inside
            // getColorString, because the lookup gives null.
            val jsonObject = json.asJsonObject
            val dark = Color.parseColor(getColorString("dark", jsonObject))
            val light = Color.parseColor(getColorString("light", jsonObject))
            return ColorGroup(dark, light)
        }
    }
}
