package fi.selbenix.editions.internal.catalog

import java.util.UUID

/**
 * Looks up the catalog issue for a UUID; the return type is non-null.
 */
interface MaggioIssueByIdProvider {
    fun issue(uuid: UUID): MaggioIssue
}
