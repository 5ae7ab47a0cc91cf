/*
 * Answers whether a set of granted entitlements covers a whole product or a single catalog entry.
 * Instances come only from the companion: accessToEverything() makes every check return true,
 * while access() builds a grant from explicit issue GUIDs and from per-product entitlements keyed
 * by product tag. Null inputs become empty collections, so a missing grant means no access rather
 * than a failure.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

class IssueAccessEntitlements private constructor(
    val accessToEverything: Boolean = false,
    private val guids: List<String> = emptyList(),
    private val products: Map<String, IssueProductAccessEntitlement> = emptyMap()
) {

    fun hasAccessToAllOfProduct(productTag: String): Boolean {
        if (accessToEverything) {
            return true
        }

        val entitlement = products[productTag]
        return entitlement?.hasAccessToAllIssues ?: false
    }

    /**
     * An entry is covered if its product's date ranges include its publish date, or if its GUID is
     * listed explicitly; the product check runs first.
     */
    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean {
        if (accessToEverything) {
            return true
        }

        products[catalogEntry.productTag]?.let {
            if (it.rangesCoverDate(catalogEntry.publishDate)) {
                return true
            }
        }

        return catalogEntry.guid in guids
    }

    companion object {
        /**
         * Duplicate product tags collapse to the last entitlement in the list, because toMap keeps
         * the final pair for each key.
         */
        fun access(issueGuids: List<String>?, products: List<IssueProductAccessEntitlement>?) =
            IssueAccessEntitlements(
                guids = issueGuids ?: emptyList(),
                products = products?. map { product -> product.productTag to product }?. toMap() ?: emptyMap()
            )

        fun accessToEverything() = IssueAccessEntitlements(accessToEverything = true)
    }
}
