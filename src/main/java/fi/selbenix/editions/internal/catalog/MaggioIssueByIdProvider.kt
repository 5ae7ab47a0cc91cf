package fi.selbenix.editions.internal.catalog

import java.util.UUID

/**
 * Looks up the catalog issue for a UUID; null for an unknown UUID.
 */
interface MaggioIssueByIdProvider {
    fun issue(uuid: UUID): MaggioIssue?
}
