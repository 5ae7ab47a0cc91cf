/*
 * Describes a gradient between two layout points, with colors and their locations.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayGradient(val startPoint: LayoutPoint, val endPoint: LayoutPoint, val type: DisplayGradientType, val colors: List<DisplayColorVariants>, val locations: List<Double>)
