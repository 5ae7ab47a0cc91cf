/*
 * Parses hex colour strings into Color channels scaled to 0..1. parseColor dispatches on length: 3
 * or 4 characters give one hex digit per channel, 6 or 8 give two, and the 4 and 8 forms add
 * alpha. Any other length yields null. A leading "#" counts toward the length, so "#fff" goes to
 * parse4Color and fails on the "#".
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.Color

internal fun parseColor(input: String): Color? {
    return when (input.count()) {
        3 -> parse3Color(input)
        4 -> parse4Color(input)
        6 -> parse6Color(input)
        8 -> parse8Color(input)
        else -> null
    }
}

internal fun parse3Color(input: String): Color? {
    try {
        // parseColor already matches the length, so this check only matters for direct callers;
        // its IllegalArgumentException is caught below and turned into null.
        require(input.length == 3)
        val r = input.substring(0, 1).toInt(16)
        val g = input.substring(1, 2).toInt(16)
        val b = input.substring(2, 3).toInt(16)

        // A single digit is doubled into a byte, so "f" gives 15*16+15 = 255, i.e. 1.0, and "8"
        // gives 136, about 0.533.
        return Color(
            red = (r * 16.0 + r) / 255.0,
            green = (g * 16.0 + g) / 255.0,
            blue = (b * 16.0 + b) / 255.0,
            alpha = 1.0,
        )
    } catch (e: Exception) {
        Log.warn("Failed to parse color input", e)
        return null
    }
}

internal fun parse4Color(input: String): Color? {
    try {
        require(input.length == 4)
        val r = input.substring(0, 1).toInt(16)
        val g = input.substring(1, 2).toInt(16)
        val b = input.substring(2, 3).toInt(16)
        // The fourth digit is alpha, expanded the same way: "f00c" gives red 1.0 and alpha 204/255
        // = 0.8.
        val a = input.substring(3, 4).toInt(16)

        return Color(
            red = (r * 16.0 + r) / 255.0,
            green = (g * 16.0 + g) / 255.0,
            blue = (b * 16.0 + b) / 255.0,
            alpha = (a * 16.0 + a) / 255.0,
        )
    } catch (e: Exception) {
        Log.warn("Failed to parse color input", e)
        return null
    }
}

internal fun parse6Color(input: String): Color? {
    try {
        require(input.length == 6)
        val r = input.substring(0, 2).toInt(16)
        val g = input.substring(2, 4).toInt(16)
        val b = input.substring(4, 6).toInt(16)

        // Two digits per channel are used directly: "ff8000" gives 255, 128 and 0, i.e. 1.0, about
        // 0.502, and 0.0, with opaque alpha.
        return Color(
            red = r / 255.0,
            green = g / 255.0,
            blue = b / 255.0,
            alpha = 1.0,
        )
    } catch (e: Exception) {
        Log.warn("Failed to parse color input", e)
        return null
    }
}

internal fun parse8Color(input: String): Color? {
    try {
        require(input.length == 8)
        val r = input.substring(0, 2).toInt(16)
        val g = input.substring(2, 4).toInt(16)
        val b = input.substring(4, 6).toInt(16)
        // The last pair is alpha: "00000080" gives alpha 128/255, about 0.502.
        val a = input.substring(6, 8).toInt(16)

        return Color(
            red = r / 255.0,
            green = g / 255.0,
            blue = b / 255.0,
            alpha = a / 255.0,
        )
    } catch (e: Exception) {
        Log.warn("Failed to parse color input", e)
        return null
    }
}
