/*
 * Immutable holder of five typed values, with data-class equality, hashing and destructuring over
 * all fields in order.
 */
package fi.selbenix.common.utils

data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)
