/*
 * Holds a date pattern string and whether it should be localized.
 */
package fi.selbenix.common.appconfig.n3k

data class DateFormat(
    val pattern: String,
    val localize: Boolean,
)
