/*
 * Global mutable slot for one DistEntitlementsProvider; it stays null until something assigns it.
 */
package fi.selbenix.editions.internal.entitlements

object DistEntitlementsProviderHolder {
    var distEntitlementsProvider: DistEntitlementsProvider? = null
}
