/*
 * Pairs an issue's UUID with the page to open it at.
 */
package fi.selbenix.maggio.library.notifications

import java.util.UUID

internal data class IssueBookmark(val guid: UUID, val pageNumber: Int)
