/*
 * Carries nullable publisher product identifiers and address fields for analytics.
 */
package fi.selbenix.maggio.library.entitlements

class AnalyticsEntitlements (
    val publisherExternalUserProductIdentifiers: Array<String>?,
    val publisherExternalUserAddress: Map<String, Any?>?
    )
