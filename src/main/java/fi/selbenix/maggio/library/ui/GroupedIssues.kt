/*
 * Holds up to two catalog entry groups, either of which may be null.
 */
package fi.selbenix.maggio.library.ui

data class GroupedIssues(
    val firstGroup: CatalogEntryGroup?,
    val secondGroup: CatalogEntryGroup?,
)
