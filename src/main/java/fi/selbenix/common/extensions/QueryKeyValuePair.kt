/*
 * One query parameter; the value is null when there is no "=".
 */
package fi.selbenix.common.extensions

data class QueryKeyValuePair(val key: String, val value: String?)
