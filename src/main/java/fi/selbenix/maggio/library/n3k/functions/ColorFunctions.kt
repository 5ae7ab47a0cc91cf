/*
 * Turns expression arguments into colors. Each AnyFunc here checks its argument count and converts
 * its arguments through colorFromAny. It then builds a single color, a light/dark pair or a color
 * with a new alpha. It throws RunError when the count is wrong or an argument cannot be converted.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble
import fi.selbenix.maggio.library.n3k.parseColor

internal val colorSingleFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(expected = 1, actual = args.size)
        } else if (args[0] == null) {
            // A null argument yields null instead of an error.
            return null
        } else {
            val color = colorFromAny(args[0]) ?: throw RunError.ParameterConversionFailure(
                index = 0,
                value = args[0],
                expectedType = Color::class.toString()
            )

            return ColorVariants.single(color)
        }
    }
}

internal val colorLightDarkFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(expected = 2, actual = args.size)
        } else {
            // Null is not short-circuited here: colorFromAny(null) returns null, so a null
            // argument is reported as a conversion failure at its index.
            val lightColor = colorFromAny(args[0]) ?: throw RunError.ParameterConversionFailure(
                index = 0,
                value = args[0],
                expectedType = Color::class.toString()
            )
            val darkColor = colorFromAny(args[1]) ?: throw RunError.ParameterConversionFailure(
                index = 1,
                value = args[1],
                expectedType = Color::class.toString()
            )

            return ColorVariants(lightColor, darkColor)
        }
    }
}

internal val colorWithAlphaFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(expected = 2, actual = args.size)
        } else {
            val originalColor = colorFromAny(args[0]) ?: throw RunError.ParameterConversionFailure(
                index = 0,
                value = args[0],
                expectedType = Color::class.toString()
            )
            // Only red, green and blue come from the first color; the alpha argument replaces its
            // alpha and is used as given.
            val alpha: Double = args[1]?.let(::asDouble) ?: throw RunError.ParameterConversionFailure(
                index = 1,
                value = args[1],
                expectedType = Double::class.toString()
            )

            return Color(
                red = originalColor.red,
                green = originalColor.green,
                blue = originalColor.blue,
                alpha = alpha
            )
        }
    }
}

internal fun colorFromAny(value: Any?): Color? {
    // Unlisted types give null, which callers report as a conversion failure. For
    // DisplayColorVariants only the light value is read.
    return when (value) {
        null -> null

        is Int -> {
            colorFromInt(value)
        }
        is String -> {
            parseColor(value)
        }

        is Color -> value
        is DisplayColorVariants -> colorFromInt(value.light)

        else -> null
    }
}

/**
 * Reads the Int as packed RRGGBBAA and scales each byte to 0..1. The 0xFF mask keeps values with
 * the top bit set correct, so 0xFF8000FF.toInt() gives red 1.0, green 128/255 ≈ 0.502, blue 0.0
 * and alpha 1.0.
 */
private fun colorFromInt(value: Int): Color =
    Color(
        red = ((value shr 24) and 0xFF) / 255.0,
        green = ((value shr 16) and 0xFF) / 255.0,
        blue = ((value shr 8) and 0xFF) / 255.0,
        alpha = (value and 0xFF) / 255.0
    )
