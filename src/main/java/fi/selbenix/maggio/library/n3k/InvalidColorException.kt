/*
 * Internal exception for an unusable color value, which the constructor receives but does not
 * store.
 */
package fi.selbenix.maggio.library.n3k

internal class InvalidColorException(value: Any) : Exception()
