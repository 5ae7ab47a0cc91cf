/*
 * Immutable lower and upper bound pair, visible only inside this module.
 */
package fi.selbenix.maggio.library.n3k

internal data class MinMax(val min: Double, val max: Double)
