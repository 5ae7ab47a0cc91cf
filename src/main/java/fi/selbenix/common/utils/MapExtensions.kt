/*
 * Returns the value of the first key that matches ignoring case, or null.
 */
package fi.selbenix.common.utils

fun <T> Map<String, T>.getCaseInsensitive(key: String): T? = keys.firstOrNull { it.equals(key, true) }?.let { get(it) }
