package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.IntSize

import java.util.Date
import java.util.UUID

/**
 * Read-only view of one catalog issue, covering its identity, cover, store products and local
 * download state.
 */
interface CatalogEntry {
    fun getGuid(): String

    fun getUuid(): UUID

    fun getName(): String

    fun getDescription(): String

    fun getPurchasesDescription(): String

    fun isAvailableFree(): Boolean

    fun isReadyToBePreparedForPresentation(): Boolean

    fun getCoverImageUrl(): String

    fun getCoverImageSize(): IntSize

    fun getBundleProductIdentifier(): String

    fun getSubscriptionProductIdentifiers(): Array<String>

    fun getSingleProductIdentifier(): String

    fun getDownloadDate(): Date?

    fun getPublishDate(): Date?

    fun getPublishDateString(): String?

    fun getProduct(): String?

    fun getProductName(): String?

    fun getProductTag(): String

    /**
     * Null when the entry carries no organization tag.
     */
    fun getOrganizationTag(): String?

    fun isOnDisk(): Boolean

    fun getContainsIapProducts(): Boolean
}
