package fi.selbenix.editions

import java.util.UUID

/**
 * Results arrive through callbacks; the two product queries differ only in whether an organization
 * can expose hidden editions.
 */
interface EditionProvider {
    /**
     * Gets all publicly accessible editions.
     */
    fun allEditions(callback: (editions: Array<UUID>) -> Unit)

    /**
     * Gets all publicly accessible editions with a certain product tag.
     *
     * Must return a valid list. To include hidden editions in the list, see [editionsForProductInOrganization].
     *
     * @see [EditionProductsProvider.productTags].
     */
    fun editionsForProduct(productTag: String?, callback: (editions: Array<UUID>) -> Unit)

    /**
     * Gets all publicly accessible editions with a certain product tag.
     *
     * To include hidden editions in the list, provide the reader organization the viewer
     * is associated with, or `null` to just get all public editions.
     */
    fun editionsForProductInOrganization(organization: String?, productTag: String?, callback: (editions: Array<UUID>) -> Unit)
}
