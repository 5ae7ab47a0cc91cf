package fi.selbenix.editions

import java.util.UUID

/**
 * Tags drive the header bar filter; a null tag for an edition falls back to the first listed tag.
 */
interface EditionProductsProvider {
    /**
     * Returns a list of product tags used for distinguishing the issues.
     *
     * If no editions contain a product tag, it will not be shown
     * in the header bar.
     *
     * @see [EditionProvider.editionsForProduct].
     */
    fun productTags(callback: (productTags: Array<String>) -> Unit)

    /**
     * Gets a user friendly name for a certain product tag.
     */
    fun displayNameForProduct(productTag: String): String

    /**
     * Return the product tag for a given edition.
     *
     * Used to preselect filter value. If `null`, defaults to first product tag from
     * [productTags].
     */
    fun productTagForEdition(id: UUID): String?
}
