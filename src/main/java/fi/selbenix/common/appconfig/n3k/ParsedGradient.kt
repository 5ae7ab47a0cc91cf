/*
 * Holds a gradient's kind, its start and end points, and its ordered list of colors.
 */
package fi.selbenix.common.appconfig.n3k

data class ParsedGradient(
    val kind: GradientKind,
    val startPoint: GradientPoint,
    val endPoint: GradientPoint,
    val colors: List<GradientColor>
)
