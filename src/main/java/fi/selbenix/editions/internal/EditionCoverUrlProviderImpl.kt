/*
 * Builds a cover URL for an edition from its catalog entry, asking ScaledImageUrlProvider for a
 * variant scaled to fit the bounding box.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.EditionCoverUrlProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

class EditionCoverUrlProviderImpl(
    private val issueCatalog: IssueCatalog,
) : EditionCoverUrlProvider {
    @Throws(MalformedURLException::class)
    override fun coverUrlForEdition(
        editionId: UUID,
        boundingBoxSize: IntSize,
    ): URL? {
        // Returns null for an edition missing from the catalog or lacking a coverImageUrl. The URL
        // constructor throws MalformedURLException on an invalid scaled string.
        val edition = issueCatalog.issue(editionId) ?: return null
        edition.coverImageUrl?.let {
            return URL(
                ScaledImageUrlProvider.scaledImageUrl(
                    it,
                    boundingBoxSize,
                    1,
                    ScaledImageUrlProvider.ScaledImageMode.FIT
                )
            )
        } ?: run { return null }
    }
}
