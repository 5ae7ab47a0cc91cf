/*
 * Holds one color for light mode and one for dark mode, converts to and from config color groups,
 * and returns the variant for a ColorMode.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.ColorVariants

data class DisplayColorVariants(val light: Int, val dark: Int) {

    companion object {
        val clear = DisplayColorVariants(0, 0)

        /**
         * A null group maps to null rather than to a default.
         */
        fun fromColorGroup(colorGroup: ColorGroup?): DisplayColorVariants? = when (colorGroup) {
            null -> null
            else -> DisplayColorVariants(light = colorGroup.light, dark = colorGroup.dark)
        }

        fun single(color: Int) = DisplayColorVariants(light = color, dark = color)

        /**
         * Converts each spec variant through asColorInt.
         */
        fun specColors(variants: ColorVariants) = DisplayColorVariants(light = variants.light.asColorInt, dark = variants.dark.asColorInt)
    }

    fun toColorGroup(): ColorGroup = ColorGroup(dark = dark, light = light)

    fun color(mode: ColorMode) = when (mode) {
        ColorMode.LIGHT -> light
        ColorMode.DARK -> dark
    }
}
