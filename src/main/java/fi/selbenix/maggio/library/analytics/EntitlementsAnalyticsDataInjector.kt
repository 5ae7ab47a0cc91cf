/*
 * Mirrors entitlement data into LibraryAnalytics external attributes each time
 * analyticsDataUpdated is called. Three attributes are handled independently: the product
 * identifier list, the same list joined into one string, and the city from the address map. A
 * present value writes its attribute. A null entitlements object, a null field or a missing "city"
 * entry removes the attribute instead, so a value from an earlier update does not remain.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.entitlements.AnalyticsEntitlements
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Provides automatic collection points for Entitlements Worker -provided entitlements information into LibraryAnalytics's attributes.
 */
internal class EntitlementsAnalyticsDataInjector : EntitlementsWorkerEntitlementsProvider.EntitlementsAnalyticsDataListener {
    override fun analyticsDataUpdated(entitlements: AnalyticsEntitlements?) {
        entitlements?.publisherExternalUserProductIdentifiers?.let { publisherExternalUserProductIdentifiers ->
            val entries = mapOf(
                "PublisherExternalUserProductIdentifiers" to publisherExternalUserProductIdentifiers
            )
            LibraryAnalytics.addExternalAttributes(entries)
        } ?: run {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserProductIdentifiers")
        }

        entitlements?.publisherExternalUserProductIdentifiers?.let { publisherExternalUserProductIdentifiers ->
            val joinedPublisherExternalUserProductIdentifiers = publisherExternalUserProductIdentifiers.joinToString()
            val entries = mapOf(
                "PublisherExternalUserProductIdentifiersString" to joinedPublisherExternalUserProductIdentifiers
            )
            LibraryAnalytics.addExternalAttributes(entries)
        } ?: run {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserProductIdentifiersString")
        }

        // get("city") gives null both when the key is absent and when it maps to null. Either case
        // removes the city attribute.
        entitlements?.publisherExternalUserAddress?.get("city")?.let { city ->
            val entries = mapOf(
                "PublisherExternalUserAddressCity" to city
            )
            LibraryAnalytics.addExternalAttributes(entries)
        } ?: run {
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserAddressCity")
        }
    }
}
