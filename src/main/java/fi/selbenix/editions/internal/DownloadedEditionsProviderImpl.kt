/*
 * Lists the ids of catalog issues flagged isReadyToBePreparedForPresentation; an empty catalog or
 * no ready issue yields an empty array.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

class DownloadedEditionsProviderImpl(
    private val issueCatalog: IssueCatalog,
) : DownloadedEditionsProvider {
    override fun downloadedEditions(): Array<UUID> {
        return issueCatalog.allIssues()
            .filter { it.isReadyToBePreparedForPresentation }
            .map { it.uuid }
            .toTypedArray()
    }
}
