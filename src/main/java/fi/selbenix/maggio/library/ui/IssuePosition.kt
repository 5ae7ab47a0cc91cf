/*
 * Pairs an issue id string with a page number as a value.
 */
package fi.selbenix.maggio.library.ui

data class IssuePosition(
    val issueId: String,
    val page: Int,
)
