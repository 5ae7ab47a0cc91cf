/*
 * Immutable holder pairing a font name and size with an integer color.
 */
package fi.selbenix.maggio.library.model

class LabelStyleConfig(
    val fontName: String,
    val fontSize: Double,
    val color: Int
)
