/*
 * Bundles the entitlements from an entitlements worker response with an expiry date, signed token,
 * analytics and alerts. hasExpired compares the expiry date with the current time on every read.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.maggio.library.util.days
import java.util.Date

data class ExpiringEntitlements(
    val entitlements: AccessEntitlements,
    val expiryDate: Date,
    val jwt: String?,
    val analytics: AnalyticsEntitlements?,
    val analyticsData: Map<*, *>?,
    val alerts: List<AlertDescription>
) {

    val hasExpired: Boolean
        get() = expiryDate.before(Date())

    companion object {
        // Copies the response fields one-to-one, except that a missing expiry date becomes one day
        // after now.
        fun fromResponse(response: EntitlementsWorkerResponse) =
            ExpiringEntitlements(
                entitlements = response.entitlements,
                expiryDate = response.expiryDate
                    ?: Date(Date().time + days(1L)),
                jwt = response.jwt,
                analytics = response.analytics,
                analyticsData = response.analyticsData,
                alerts = response.alerts
            )
    }



}
