package fi.selbenix.editions

import java.util.UUID

/**
 * Gives the display information of an edition, or null for an unknown edition.
 */
interface EditionDisplayInfoProvider {
    /**
     * Returns null for an unknown id, so callers must handle null.
     */
    fun displayInfoForEdition(editionId: UUID): EditionDisplayInfo?
}
