/*
 * Pairs light-theme and dark-theme colors; single uses one color for both.
 */
package fi.selbenix.common.appconfig.n3k

data class ColorVariants(
    val light: Color,
    val dark: Color,
) {
    companion object {
        fun single(color: Color): ColorVariants = ColorVariants(light = color, dark = color)
    }
}
