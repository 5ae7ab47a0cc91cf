/*
 * Answers product questions by scanning the full issue list in the catalog on every call, with no
 * caching.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

internal class EditionProductsProviderImpl(
    private val issueCatalog: IssueCatalog
) : EditionProductsProvider {

    override fun productTags(callback: (Array<String>) -> Unit) {
        // The set keeps each product tag once, even when several editions share it; the array
        // follows the order in which tags were first seen.
        val productTags = mutableSetOf<String>()
        for (edition in issueCatalog.allIssues()) {
            productTags.add(edition.productTag)
        }
        callback(productTags.toTypedArray())
    }

    override fun displayNameForProduct(productTag: String): String {
        val edition =
            issueCatalog.allIssues().find { it.productTag == productTag }
        // Returns the name from the first edition with this tag, or an empty string when no
        // edition has it.
        return edition?.productName ?: ""
    }

    override fun productTagForEdition(editionId: UUID): String? {
        val edition =
            issueCatalog.allIssues().find { it.uuid == editionId }
        // Returns null when the catalog has no edition with this id.
        return edition?.productTag
    }
}
