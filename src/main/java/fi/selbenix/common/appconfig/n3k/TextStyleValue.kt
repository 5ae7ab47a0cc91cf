/*
 * Holds the settings for one text style: alignment, color, font family, style, weight and size,
 * with optional line-height and spacing expressions.
 */
package fi.selbenix.common.appconfig.n3k

data class TextStyleValue(
    val alignment: TextAlignment,
    val color: ColorVariantsOrReference,
    val family: String,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val size: ExpressionTreeNode,
    val style: FontStyle,
    val weight: Int
)
