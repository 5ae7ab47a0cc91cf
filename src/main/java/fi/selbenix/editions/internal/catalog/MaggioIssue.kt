/*
 * Presents a RemoteIssue as a CatalogEntry. Almost every property forwards straight to the remote
 * model, while the local download state (isOnDisk, isReadyToBePreparedForPresentation,
 * downloadDate) is held in mutable fields supplied by the caller. Only publishDate is computed
 * once at construction. Every other derived value, such as the purchase identifiers and
 * containsIapProducts, is recomputed from the remote data on each read.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.model.RemoteIssue
import java.util.Date
import java.util.UUID

class MaggioIssue(
    private val remoteIssue: RemoteIssue,
    override var isOnDisk: Boolean,
    override var isReadyToBePreparedForPresentation: Boolean,
    override var downloadDate: Date?
) : CatalogEntry {

    /**
     * Parsed once when the object is built. If parseWithTimeZone returns null, the construction
     * time is used, so an unparseable publishedAt still gives a non-null date while
     * publishDateString keeps the raw text.
     */
    override val publishDate: Date = DateFormatProvider.parseWithTimeZone(remoteIssue.publishedAt) ?: Date()

    override val subscriptionProductIdentifiers: Array<String>?
        get() = remoteIssue.iapProducts?.subscriptionProducts?.map { product ->  product.identifier }?.toTypedArray()

    override val bundleProductIdentifier: String?
        get() = remoteIssue.iapProducts?.bundleProduct

    override val containsIapProducts: Boolean
        get() {
            // True as soon as any of the three identifiers is non-null. Only null is checked, so
            // an empty subscription array still counts as containing products.
            return singleProductIdentifier != null ||
                    bundleProductIdentifier != null ||
                    subscriptionProductIdentifiers != null
        }

    override val coverImageSize: IntSize? get() = remoteIssue.coverImageSize

    override val coverImageUrl: String? get() = remoteIssue.coverImageUrl

    override val description: String? get() = remoteIssue.description

    override val guid: String get() = remoteIssue.guid

    val metadataVersion: Int get() = remoteIssue.metadataVersion

    override val name: String get() = remoteIssue.name

    override val organizationTag: String? get() = remoteIssue.organizationTag

    val packageVersion: Int get() = remoteIssue.packageVersion

    override val product: String? get() = remoteIssue.product

    override val productName: String get() = remoteIssue.productName

    override val productTag: String get() = remoteIssue.productTag

    override val publishDateString: String get() = remoteIssue.publishedAt

    override val purchasesDescription: String? get() = remoteIssue.iapProducts?.purchasesDescription

    override val singleProductIdentifier: String?
        get() = remoteIssue.iapProducts?.singleProductIdentifier

    override val uuid: UUID get() = remoteIssue.uuid

    val variant: RemoteIssue.Variant get() = remoteIssue.variant

    override val isAvailableFree get() = remoteIssue.isAvailableFree

    /**
     * Snake-case string keys for several of the catalog properties above.
     */
    companion object {
        const val BUNDLE_PRODUCT_ID = "bundle_product"
        const val COVER_IMAGE_SIZE = "cover_image_size"
        const val COVER_IMAGE_URL = "cover_image_url"
        const val DESCRIPTION = "description"
        const val GUID = "guid"
        const val IS_AVAILABLE_FREE = "is_available_free"
        const val NAME = "name"
        const val ORGANIZATION_TAG = "organization_tag"
        const val PRODUCT_NAME = "product_name"
        const val PRODUCT_TAG = "product_tag"
        const val PRODUCT = "product"
        const val PURCHASES_DESCRIPTION = "purchases_description"
        const val SINGLE_PRODUCT_ID = "single_product_id"
        const val SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids"
    }
}
