/*
 * Immutable holder of four typed values, with data-class equality, hashing and destructuring over
 * all fields in order.
 */
package fi.selbenix.common.utils

data class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
