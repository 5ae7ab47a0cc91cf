/*
 * Pairs a numeric position with a color held as a list of strings.
 */
package fi.selbenix.common.appconfig.n3k

data class GradientColor(
    val position: Double,
    val color: List<String>,
)
