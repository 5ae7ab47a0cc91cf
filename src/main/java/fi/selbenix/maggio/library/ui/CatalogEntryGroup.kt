/*
 * Pairs a title with the catalog entries grouped under it.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.editions.internal.catalog.CatalogEntry

data class CatalogEntryGroup(
    val title: String,
    val issues: List<CatalogEntry>
)
