/*
 * Holds an x and a y coordinate as doubles.
 */
package fi.selbenix.common.appconfig.n3k

data class GradientPoint(
    val x: Double,
    val y: Double,
)
