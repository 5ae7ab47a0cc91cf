/*
 * Read-only view of one catalog item, exposing identifiers, display text, purchase product
 * identifiers, cover image details, publish and download dates, and whether the item is stored
 * locally.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.IntSize

import java.util.Date
import java.util.UUID

interface CatalogEntry {
    val guid: String

    val uuid: UUID

    val name: String

    /**
     * description, purchasesDescription and the product identifier members are nullable, so
     * callers must handle entries that lack them.
     */
    val description: String?

    val purchasesDescription: String?

    val isAvailableFree: Boolean

    val isReadyToBePreparedForPresentation: Boolean

    val coverImageUrl: String?

    val coverImageSize: IntSize?

    val bundleProductIdentifier: String?

    val subscriptionProductIdentifiers: Array<String>?

    val singleProductIdentifier: String?

    val downloadDate: Date?

    val publishDate: Date?

    val publishDateString: String?

    val product: String?

    val productName: String?

    val productTag: String

    val organizationTag: String?

    val isOnDisk: Boolean

    val containsIapProducts: Boolean
}
