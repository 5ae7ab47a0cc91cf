/*
 * Maps a catalog issue to EditionDisplayInfo, or returns null for an unknown edition id.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.IntSize
import fi.selbenix.editions.EditionDisplayInfo
import fi.selbenix.editions.EditionDisplayInfoProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

class EditionDisplayInfoProviderImpl(
    private val issueCatalog: IssueCatalog,
) : EditionDisplayInfoProvider {
    override fun displayInfoForEdition(editionId: UUID): EditionDisplayInfo? {
        val issue = issueCatalog.issue(editionId) ?: return null

        // A missing coverImageSize becomes IntSize(0, 0), so callers always receive a size, which
        // is zero when the catalog has none.
        return EditionDisplayInfo(
            issue.coverImageSize ?: IntSize(0, 0),
            issue.name,
            issue.description,
            issue.publishDate,
            issue.downloadDate,
            issue.isAvailableFree
        )
    }
}
