/*
 * A plain holder of a tab's optional title and its pinning number.
 */
package fi.selbenix.maggio.library.model

data class SpecialTabConfig(
        val title: String?,
        val pinning: Int
)
