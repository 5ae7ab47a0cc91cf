/*
 * Holds a column width, separator size and side size as doubles.
 */
package fi.selbenix.maggio.library.n3k

data class Columns(
    val width: Double,
    val separator: Double,
    val sides: Double,
)
