/*
 * Holds six issue fields for analytics, filled either from a ContentValues row or from a
 * CatalogEntry. The setters are private, so the values are fixed after construction.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.editions.internal.catalog.CatalogEntry

class IssueAnalyticsInformation {
    var name: String? = null
        private set
    var productTag: String? = null
        private set
    var productName: String? = null
        private set
    var product: String? = null
        private set
    var issueUuid: String? = null
        private set
    var organizationTag: String? = null
        private set

    /**
     * Reads snake_case keys, with "guid" going into issueUuid. getAsString returns null for an
     * absent key, so a missing column leaves that property null.
     */
    constructor(contentValues: ContentValues) {
        name = contentValues.getAsString("name")
        productTag = contentValues.getAsString("product_tag")
        productName = contentValues.getAsString("product_name")
        product = contentValues.getAsString("product")
        issueUuid = contentValues.getAsString("guid")
        organizationTag = contentValues.getAsString("organization_tag")
    }

    /**
     * Copies the same six fields, again with guid becoming issueUuid, so both sources give the
     * same shape.
     */
    constructor(issue: CatalogEntry) {
        name = issue.name
        productTag = issue.productTag
        productName = issue.productName
        product = issue.product
        issueUuid = issue.guid
        organizationTag = issue.organizationTag
    }
}
