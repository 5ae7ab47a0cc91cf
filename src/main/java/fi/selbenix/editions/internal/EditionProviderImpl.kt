/*
 * Answers edition queries from the issue catalog by filtering its issues and passing their UUIDs
 * to the callback. Each method calls its callback once, before returning, on the calling thread.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

internal class EditionProviderImpl(private val issueCatalog: IssueCatalog) :
    EditionProvider {

    override fun editionsForProduct(
        productTag: String?,
        callback: (Array<UUID>) -> Unit
    ) {
        // A null productTag matches only issues whose productTag is also null, because == compares
        // the nullable values directly.
        val filteredIssues = issueCatalog.filteredIssues { it.productTag == productTag }
        val updatedValues = filteredIssues.map { it.uuid }.toTypedArray()
        callback(updatedValues)
    }

    override fun editionsForProductInOrganization(
        organizationTag: String?,
        productTag: String?,
        callback: (Array<UUID>) -> Unit
    ) {
        // Both tags must match. For example, a null organization with product "x" selects only
        // issues that have no organization tag and product tag "x".
        val filteredIssues = issueCatalog.filteredIssues {
            it.productTag == productTag && it.organizationTag == organizationTag
        }
        val updatedValues = filteredIssues.map { it.uuid }.toTypedArray()
        callback(updatedValues)
    }

    override fun allEditions(callback: (Array<UUID>) -> Unit) {
        callback(issueCatalog.allIssueUuids())
    }
}
