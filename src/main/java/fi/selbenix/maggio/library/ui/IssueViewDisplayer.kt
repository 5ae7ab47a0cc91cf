/*
 * Declares one method that takes an issue id string to scroll to.
 */
package fi.selbenix.maggio.library.ui

interface IssueViewDisplayer {
    fun scrollToDisplayIssue(issueId: String)
}
