package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID

/**
 * Implementations may throw MalformedURLException when the built address is invalid.
 */
interface EditionCoverUrlProvider {
    /**
     * Gets a URL for getting a cover for a certain edition.
     *
     * Used to provide cover images to the standalone download list.
     */
    @Throws(MalformedURLException::class)
    fun coverUrlForEdition(id: UUID, size: IntSize): URL?
}
