/*
 * Converts the config's color strings, which carry alpha last, into the alpha-first "#"-prefixed
 * form that Color.parseColor expects.
 */
@file:JvmName("ColorGroupKt")

package fi.selbenix.common.appconfig

import com.google.gson.JsonObject
import fi.selbenix.common.Log

// Turns "RRGGBB" into "#RRGGBB" and "RRGGBBAA" into "#AARRGGBB"
fun getColorString(colorString: String): String {
    return when (colorString.length) {
        8 -> {
            // For example, "FF000080" splits into alpha "80" and color "FF0000", giving
            // "#80FF0000".
            val alphaPart = colorString.subSequence((colorString.length - 2), colorString.length)
            val colorPart = colorString.subSequence(0, (colorString.length - 2))
            "#$alphaPart$colorPart"
        }
        6 -> {
            "#$colorString"
        }
        else -> {
            // Any other length, including "#RRGGBB" with its own hash, falls back to opaque black.
            Log.warn("color not supported = $colorString")
            "#000000"
        }
    }
}

fun getColorString(key: String, jsonObject: JsonObject): String {
    // Reads the named member as a string before converting it.
    return getColorString(jsonObject[key].asString)
}
