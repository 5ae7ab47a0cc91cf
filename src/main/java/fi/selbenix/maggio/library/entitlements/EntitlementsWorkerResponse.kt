/*
 * Holds one parsed worker reply: access entitlements, an optional expiry, a refreshed token, the
 * jwt, analytics and alerts. response() parses a JSON string and turns any parsing exception into
 * a logged error and a null result.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import java.util.Date

data class EntitlementsWorkerResponse(
        val entitlements: AccessEntitlements,
        val expiryDate: Date?,
        val refreshedToken: String?,
        val jwt: String,
        val analytics: AnalyticsEntitlements?,
        val analyticsData: Map<*, *>?,
        val alerts: List<AlertDescription>
) {
    companion object {
        fun response(data: String): EntitlementsWorkerResponse? {
            return try {
                entitlementsWorkerResponse(data)
            } catch (exception: Exception) {
                Log.error(exception)
                null
            }
        }
    }
}
