/*
 * This cast is unchecked, so a wrong type fails at the caller, not here.
 */
package fi.selbenix.common

@Suppress("UNCHECKED_CAST")
fun <T> Any.unsafeCast(): T = this as T
